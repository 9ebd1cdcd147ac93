/*
 * Declares how the session driver's settings are read and changed. The setters take only the new
 * value, because the driver is always the session's. settingsFlow streams the current settings.
 * The getOrCreate methods return a driver's settings, creating them when none exist, and one of
 * them also takes the login credentials.
 */
package app.driversettings

import com.ut.eld.view.chat.core.model.DriverSettings
import kotlinx.coroutines.flow.Flow

/** The session driver's settings. */
interface DriverSettingsUseCase {
    fun updatePassword(password: String)
    fun setSoundEnabled(isEnableSound: Boolean)
    fun setNightMode(isNightModeOn: Boolean)
    fun setAutodetectOdometers(on: Boolean)
    fun setExtendedAutodetectOdometers(on: Boolean)
    fun setAutoUpdateFirmware(on: Boolean)
    fun setDiagnosticModeIosix(on: Boolean)
    fun setHighlightViolations(isHighlightViolations: Boolean)
    val settingsFlow: Flow<DriverSettings?>
    fun getOrCreateById(id: Long): DriverSettings
    fun getOrCreateByIdAndCredentials(id: Long, userName: String, password: String): DriverSettings
    fun setPowerUpOff(off: Boolean)
    fun setPowerDownOff(off: Boolean)
    fun setSixPin(isSixPin: Boolean)
}
