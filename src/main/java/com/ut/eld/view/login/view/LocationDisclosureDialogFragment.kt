/*
 * Shows a non-cancelable dialog where the user approves or cancels a location disclosure, and
 * reports the choice through the fragment result API. The host registers with handleResult and
 * then calls show. A button click posts a Parcelable result under a private request key on the
 * parent FragmentManager and dismisses the dialog. handleResult listens on a fragment's child
 * manager or an activity's support manager, so delivery works only when show was given that same
 * manager.
 */
package com.ut.eld.view.login.view

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.ut.eld.AbsBindingDialogFragment
import com.ut.eld.view.Loggable
import kotlinx.parcelize.Parcelize
import viewbinding.LocationDisclosureBinding

class LocationDisclosureDialogFragment : AbsBindingDialogFragment<LocationDisclosureBinding>(LocationDisclosureBinding::inflate), Loggable {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Back presses and outside taps don't close the dialog, so the user has to choose one of
        // the two buttons.
        dialog.setCancelable(false)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.run {
            cancelButton.setOnClickListener {
                setResult(LocationDisclosureResult.Canceled)
            }
            approveButton.setOnClickListener {
                setResult(LocationDisclosureResult.Approved)
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Any cancel that still reaches the dialog is reported as Canceled, so the host always
        // gets an answer.
        setResult(LocationDisclosureResult.Canceled)
    }

    private fun setResult(result: LocationDisclosureResult) {
        parentFragmentManager.setFragmentResult(
            RC_LOCATION_DISCLOSURE,
            bundleOf(ARG_LOCATION_DISCLOSURE_RESULT to result)
        )
        // Dismissing with allowed state loss lets a click close the dialog even after the host has
        // saved its state.
        dismissAllowingStateLoss()
    }

    /**
     * Parcelable so the result can travel inside the result Bundle.
     */
    @Parcelize
    sealed class LocationDisclosureResult : Parcelable {
        @Parcelize
        object Canceled : LocationDisclosureResult()

        @Parcelize
        object Approved : LocationDisclosureResult()
    }

    companion object {
        private const val RC_LOCATION_DISCLOSURE = "rc-location-disclosure"
        const val ARG_LOCATION_DISCLOSURE_RESULT = "location-disclosure-result"

        fun handleResult(
            lifecycleOwner: LifecycleOwner,
            onResult: (LocationDisclosureResult) -> Unit,
        ) {
            // Lifecycle owners that are neither a Fragment nor an AppCompatActivity get no
            // listener. A Bundle without a result is ignored.
            when (lifecycleOwner) {
                is Fragment -> lifecycleOwner.childFragmentManager
                is AppCompatActivity -> lifecycleOwner.supportFragmentManager
                else -> null
            }?.setFragmentResultListener(
                RC_LOCATION_DISCLOSURE,
                lifecycleOwner
            ) { _, result ->
                (result.getParcelable(ARG_LOCATION_DISCLOSURE_RESULT) as LocationDisclosureResult?)
                    ?.let { onResult(it) }
            }
        }

        fun show(fm: FragmentManager) {
            val tag = LocationDisclosureDialogFragment::class.java.simpleName
            // The tag check keeps a second dialog from stacking on the first when show is called
            // twice.
            if (fm.findFragmentByTag(tag) == null) {
                LocationDisclosureDialogFragment()
                    .show(fm, tag)
            }
        }
    }
}
