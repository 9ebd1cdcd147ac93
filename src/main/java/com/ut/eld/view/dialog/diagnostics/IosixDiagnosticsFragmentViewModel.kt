/*
 * Exposes the IOSiX wrapper's device data and connection state as LiveData. Firmware, odometer and
 * engine-hours commands pass straight to app.iosix. The two toggles read from the driver settings
 * repository and write back to it.
 */
package com.ut.eld.view.dialog.diagnostics

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import app.eld.EldDeviceData
import com.ut.eld.App
import connection.ConnectionState

/** The diagnostics screen over App's IOSiX wrapper and the session driver's settings. */
class IosixDiagnosticsFragmentViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as App
    private val iosix = app.iosix
    private val settings = app.driverSettingsRepository

    /**
     * asLiveData collects the flow only while the LiveData has active observers.
     */
    val rawDataObservable: LiveData<EldDeviceData> = iosix.uiState.asLiveData()
    val adapterStateObservable: LiveData<ConnectionState> = iosix.stateFlow.asLiveData()

    /**
     * Reads again on every call, creating the current driver's settings if absent, so the toggles
     * show the latest stored values.
     */
    private fun current() = settings.getOrCreateById(app.sessionDataUseCase.currentDriverId())

    fun isV5Device(): Boolean = iosix.isV5Device()

    fun isFirmwareAutoUpdateOn(): Boolean = current().isUseAutoUpdateFirmware

    fun isDiagnosticsModeOn(): Boolean = current().isUseDiagnosticModeIosix

    fun setIsAutoUpdateFirmware(on: Boolean) = settings.setAutoUpdateFirmware(on)

    fun setIsDiagnosticMode(on: Boolean) = settings.setDiagnosticModeIosix(on)

    fun rollFirmwareTo(version: Int) = iosix.rollFirmwareTo(version)

    // Plain JVM names: with the mangled default name this compiler emits a broken non-local return.
    @JvmName("setOdometerValue")
    fun setOdometer(value: Int): Result<Boolean> = iosix.setOdometer(value)

    /**
     * Java callers see this as setEngineHoursValue.
     */
    @JvmName("setEngineHoursValue")
    fun setEngineHours(value: Int): Result<Boolean> = iosix.setEngineHours(value)
}
