/*
 * Gives a fragment a typed view binding: it is created in onCreateView, is not attached to the
 * container, and is kept only until onDestroyView. A fragment on the back stack outlives its view,
 * so holding the binding would keep the old views alive.
 */
package com.ut.eld

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

/** A fragment whose view is the binding made by [inflate]; [binding] is valid while the view exists. */
abstract class AbsFragment<VB : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup?, Boolean) -> VB
) : Fragment() {
    private var _binding: VB? = null

    protected val binding: VB
        get() = _binding ?: error("binding used outside the view's lifetime")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflate(inflater, container, false).also { _binding = it }.root

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is cleared after super, so the view tree is released while the fragment
        // itself lives on.
        _binding = null
    }
}
