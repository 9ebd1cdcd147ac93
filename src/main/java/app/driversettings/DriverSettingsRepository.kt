/*
 * Keeps one settings record per driver in the local data source and converts it between the stored
 * form and the domain form. Stored records hold `updatedAt` as epoch milliseconds; domain objects
 * hold a UTC `DateTime`. The setters take the driver id from the current session and pass a single
 * field change to the data source. The two get-or-create methods read by an explicit id, insert a
 * new record when none exists, and return it. `settingsFlow` follows the session, so observers
 * always see the record of whichever driver is signed in.
 */
package app.driversettings

import com.ut.eld.view.Loggable
import com.ut.eld.view.chat.core.model.DbDriverSettingsDto
import com.ut.eld.view.chat.core.model.DriverSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import session.SessionDataUseCase

class DriverSettingsRepository(
    private val localDataSource: DriverSettingsDataSource,
    private val sessionDataUseCase: SessionDataUseCase,
) : DriverSettingsUseCase, Loggable {

    /**
     * Both new timestamps and rebuilt ones use UTC, so a value saved as millis comes back as the
     * same instant in the same zone.
     */
    private fun currentTime(): DateTime = DateTime.now(DateTimeZone.UTC)

    private fun DriverSettings.toDb(): DbDriverSettingsDto {
        return DbDriverSettingsDto(
            driverId = this.driverId,
            password = this.password,
            isNightModeOn = this.isNightModeOn,
            isSoundOn = this.isSoundOn,
            isHighlightViolations = this.isHighlightViolations,
            isUseAutodetectOdometer = this.isUseAutodetectOdometer,
            isUseExtendAutodetectOdometer = this.isUseExtendAutodetectOdometer,
            isUseDiagnosticModeIosix = this.isUseDiagnosticModeIosix,
            isUseAutoUpdateFirmware = this.isUseAutoUpdateFirmware,
            isUse6pin = this.isUse6pin,
            updatedAt = this.updatedAt.millis,
            powerUpOff = this.powerUpOff,
            powerDownOff = this.powerDownOff,
        )
    }

    private fun DbDriverSettingsDto.toDomain(): DriverSettings {
        return DriverSettings(
            driverId = this.driverId,
            password = this.password,
            isNightModeOn = this.isNightModeOn,
            isSoundOn = this.isSoundOn,
            isHighlightViolations = this.isHighlightViolations,
            isUseAutodetectOdometer = this.isUseAutodetectOdometer,
            isUseExtendAutodetectOdometer = this.isUseExtendAutodetectOdometer,
            isUseDiagnosticModeIosix = this.isUseDiagnosticModeIosix,
            isUseAutoUpdateFirmware = this.isUseAutoUpdateFirmware,
            isUse6pin = this.isUse6pin,
            updatedAt = DateTime(this.updatedAt, DateTimeZone.UTC),
            powerUpOff = this.powerUpOff,
            powerDownOff = this.powerDownOff,
        )
    }


    /**
     * The driver is resolved from the session at call time, not passed in, so a caller with no
     * active session cannot target a driver explicitly.
     */
    override fun updatePassword(password: String) {
        localDataSource.updateCredentials(
            driverId = sessionDataUseCase.currentDriverId(),
            password = password,
            timestamp = currentTime().millis
        )

    }

    /**
     * Unlike `updatePassword` and `setNightMode`, this and the other boolean setters below send no
     * timestamp to the data source.
     */
    override fun setSoundEnabled(isEnableSound: Boolean) {
        localDataSource.setSoundEnabled(
            driverId = sessionDataUseCase.currentDriverId(),
            isEnabled = isEnableSound
        )
    }

    override fun setNightMode(isNightModeOn: Boolean) {
        localDataSource.setNightMode(
            driverId = sessionDataUseCase.currentDriverId(),
            isEnabled = isNightModeOn,
            timestamp = currentTime().millis
        )
    }

    override fun setAutodetectOdometers(on: Boolean) {
        localDataSource.setAutodetectOdometers(
            driverId = sessionDataUseCase.currentDriverId(),
            isEnabled = on
        )
    }

    override fun setExtendedAutodetectOdometers(on: Boolean) {
        localDataSource.setExtendedAutodetectOdometers(
            driverId = sessionDataUseCase.currentDriverId(),
            isEnabled = on
        )
    }

    override fun setAutoUpdateFirmware(on: Boolean) {
        localDataSource.setAutoUpdateFirmware(
            driverId = sessionDataUseCase.currentDriverId(),
            isEnabled = on
        )
    }

    override fun setDiagnosticModeIosix(on: Boolean) {
        localDataSource.setDiagnosticModeIOSIX(
            driverId = sessionDataUseCase.currentDriverId(),
            isEnabled = on
        )
    }

    override fun setHighlightViolations(isHighlightViolations: Boolean) {
        localDataSource.setHighlightViolations(
            driverId = sessionDataUseCase.currentDriverId(),
            isEnabled = isHighlightViolations
        )
    }

    /**
     * `flatMapLatest` cancels the previous driver's query whenever the session emits again, so
     * settings from a signed-out driver never reach collectors after the switch.
     */
    override val settingsFlow: Flow<DriverSettings?> =
        sessionDataUseCase.sessionFlow().flatMapLatest {
            // A driver with no stored record emits null instead of being filtered out, so
            // collectors must handle the missing case.
            localDataSource.findByDriverIdAsFlow(it.id).map { it?.toDomain() }
        }

    /** Returns cached settings or creates placeholder record if none exists. */
    override fun getOrCreateById(id: Long): DriverSettings {
        // The elvis operator runs the creation block only when the lookup returns null. An
        // existing record is returned as stored.
        return localDataSource.findByDriverId(id)?.toDomain() ?: run {
            val settings = DriverSettings(
                driverId = id,
                password = "",
                updatedAt = currentTime()

            )
            // The placeholder is inserted before it is returned, so a later lookup for the same id
            // finds the record instead of creating another one.
            localDataSource.insert(settings.toDb())
            logToFile("getOrCreateById: no db settings. Created settings for driverId=${settings.driverId}")

            return settings
        }

    }

    /** Returns cached settings or creates placeholder record if none exists. */
    override fun getOrCreateByIdAndCredentials(
        id: Long,
        userName: String,
        password:String,
    ): DriverSettings {
        // Unlike `getOrCreateById`, this method also brings the stored password in line with the
        // one given.
        val dtoSettings = localDataSource.findByDriverId(id)

        var settings = dtoSettings?.toDomain()
        if (settings == null) {
            settings = DriverSettings(
                driverId = id,
                password = password,
                updatedAt = currentTime()
            )
            localDataSource.insert(settings.toDb())
            log("getOrCreateByIdAndCredentials: no db settings. Created settings for driverId=${settings.driverId}")
            return settings
        } else {
            // Only a changed password causes a write. For example, if "a" is stored and "b" is
            // given, the copy gets "b" and a fresh `updatedAt`, and that same millis value is
            // persisted. If "a" is given again, nothing is written and the stored object is
            // returned unchanged.
            if (settings.password != password) {
                log("getOrCreateByIdAndCredentials: updated username and password")
                // The returned object is the updated copy, so the caller sees the same password
                // and timestamp that `updateCredentials` stores.
                settings = settings.copy(password = password, updatedAt = currentTime())
                localDataSource.updateCredentials(id, password, settings.updatedAt.millis)
            }
        }

        return settings
    }

    /**
     * Like the other boolean setters, this one changes only the current session driver's record
     * and records no timestamp.
     */
    override fun setPowerUpOff(off: Boolean) {
        localDataSource.setPowerUpOff(sessionDataUseCase.currentDriverId(), off)

    }

    override fun setPowerDownOff(off: Boolean) {
        localDataSource.setPowerDownOff(sessionDataUseCase.currentDriverId(), off)
    }

    override fun setSixPin(isSixPin: Boolean) {
        localDataSource.setSixPin(
            driverId = sessionDataUseCase.currentDriverId(),
            isEnabled = isSixPin
        )
    }
}
