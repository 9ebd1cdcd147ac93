/*
 * Diagnostics screen for a connected device. It shows live odometer, engine hours, speed and rpm,
 * along with the firmware version and connection state. It also lets the user toggle auto firmware
 * update and diagnostics mode, set odometer or engine hours, and roll the firmware to 360 or 361.
 * Setup wires the controls before observing the view model. Each connection-state change then
 * updates the version text, whether the odometer and engine-hours inputs show, and whether the
 * controls are dimmed and disabled.
 */
package com.ut.eld.view.dialog.diagnostics

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.Toast
import androidx.fragment.app.viewModels
import com.ut.eld.AbsFragment
import com.ut.eld.R
import connection.ConnectionState
import viewbinding.DialogIosixDiagnosticsBinding
import app.eld.EldDeviceData
import java.util.Locale

class IosixDiagnosticsFragment : AbsFragment<DialogIosixDiagnosticsBinding>(
    DialogIosixDiagnosticsBinding::inflate
) {

    companion object {
        /**
         * Firmware versions are compared as whole integers, so "320" or any higher value enables
         * the inputs.
         */
        private const val MIN_ODO_ENG_HRS_SET_FIRMWARE_VERSION = 320

        fun newInstance() = IosixDiagnosticsFragment()
    }

    private val viewModel: IosixDiagnosticsFragmentViewModel by viewModels()

    private fun checkIsAbleToSetOdoEngHrs(firmwareVersion: String) {
        // A version that does not parse as an integer, such as "3.2.0" or an empty string, becomes
        // -1. In that case only a V5 device can show the inputs.
        val version = firmwareVersion.toIntOrNull() ?: -1
        val isAbleToSet =
            (version != -1 && version >= MIN_ODO_ENG_HRS_SET_FIRMWARE_VERSION) || viewModel.isV5Device()
        binding.run {
            tilEnterOdometer.visibility = if (isAbleToSet) View.VISIBLE else View.GONE
            tilEnterEngineHrs.visibility = if (isAbleToSet) View.VISIBLE else View.GONE
        }
    }

    /**
     * A successful result carrying false is still reported as a failure, as is any failed result.
     */
    private fun checkSetResult(result: Result<Boolean>) = result.run {
        if (isSuccess && getOrNull() == true) {
            Toast.makeText(requireContext(), "Success", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(requireContext(), "Failure", Toast.LENGTH_LONG).show()
        }
    }

    private fun initBinding() = binding.run {
        if (viewModel.isV5Device()) {
            dModeContainerFirmwares.visibility = View.GONE
            switchAutoFirmwareUpdate.visibility = View.GONE
        }

        // The switches are checked before their listeners are attached, so restoring the saved
        // state does not send a change back to the view model.
        switchAutoFirmwareUpdate.isChecked = viewModel.isFirmwareAutoUpdateOn()
        switchDiagnosticsMode.isChecked = viewModel.isDiagnosticsModeOn()

        tilEnterEngineHrs.setEndIconOnClickListener {
            setEldValue(false, tedEnterEngineHrs.text)
        }
        tilEnterOdometer.setEndIconOnClickListener {
            setEldValue(true, tedEnterOdometer.text)
        }
        switchAutoFirmwareUpdate.setOnCheckedChangeListener { _, isChecked ->
            viewModel.setIsAutoUpdateFirmware(isChecked)
        }
        switchDiagnosticsMode.setOnCheckedChangeListener { _, isChecked ->
            viewModel.setIsDiagnosticMode(isChecked)
        }
        btnRollFirmware360.setOnClickListener {
            rollFirmware(360)
        }
        btnRollFirmware361.setOnClickListener {
            rollFirmware(361)
        }
    }

    private fun observeViewModel() {
        viewModel.rawDataObservable.observe(viewLifecycleOwner) { data ->
            showRawData(data)
        }
        viewModel.adapterStateObservable.observe(viewLifecycleOwner) { state ->
            onFirmwareVersion((state as? ConnectionState.Connected)?.firmwareVersion ?: "")
            setIsConnected(state)
        }
    }

    private fun onFirmwareVersion(firmwareVersion: String) {
        showFirmwareVersion(firmwareVersion)
        checkIsAbleToSetOdoEngHrs(firmwareVersion)
    }

    private fun rollFirmware(version: Int) = binding.run {
        // Rolling is refused while the auto-update switch is checked.
        if (switchAutoFirmwareUpdate.isChecked) {
            activity?.run {
                Toast.makeText(
                    this,
                    "Please, turn the \"Auto update\" off first!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            // After requesting the roll, the host activity is finished with RESULT_OK.
            viewModel.rollFirmwareTo(version)
            activity?.run {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    private fun setEldValue(isOdometer: Boolean, editable: Editable?) {
        // A null editable becomes the string "null", which does not parse, so it reaches the
        // "Invalid value" branch. Zero and negative numbers are rejected as well.
        editable.toString().toIntOrNull()?.let {
            if (it > 0) {
                // The set call returns its result directly, and that result is shown right away as
                // a toast.
                checkSetResult(
                    if (isOdometer) {
                        viewModel.setOdometer(it)
                    } else {
                        viewModel.setEngineHours(it)
                    }
                )
            } else {
                Toast.makeText(requireContext(), "Invalid value", Toast.LENGTH_SHORT).show()
            }
        } ?: run {
            Toast.makeText(requireContext(), "Invalid value", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setIsConnected(state: ConnectionState) {
        val isConnected = state is ConnectionState.Connected
        binding.run {
            // When disconnected, the content is dimmed to 40% opacity and only the two switches
            // are disabled.
            scrollView.alpha = if (isConnected) 1f else 0.4f
            arrayOf(switchDiagnosticsMode, switchAutoFirmwareUpdate).forEach { it.isEnabled = isConnected }
        }
    }

    private fun showFirmwareVersion(version: String) {
        binding.run {
            tvFirmwareVersion.text = getString(R.string.dMode_current_version, version)
        }
    }

    private fun showRawData(data: EldDeviceData) {
        binding.run {
            // Locale.ROOT keeps '.' as the decimal separator on every device, so 1234.56 shows as
            // "1234.6".
            tvOdo.text = getString(R.string.tv_stat_odo, String.format(Locale.ROOT, "%.1f", data.odometer))
            tvEngHrs.text = getString(R.string.tv_stat_enghrs, String.format(Locale.ROOT, "%.1f", data.engineHours))
            tvSpd.text = getString(R.string.tv_stat_spd, String.format(Locale.ROOT, "%.1f", data.speed))
            // Rpm is truncated toward zero, so 812.9 shows as "812".
            tvRpm.text = getString(R.string.tv_stat_rpm, data.rpm.toInt().toString())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initBinding()
        observeViewModel()
    }
}
