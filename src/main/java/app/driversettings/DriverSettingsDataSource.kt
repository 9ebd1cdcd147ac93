/*
 * Gives Room access to the driver_settings table, with every write and read keyed by driverId.
 * Each setter is a single-column UPDATE. The reads return one row, or a Flow of it, and insert
 * replaces a row whose key clashes. An UPDATE changes nothing when the driver has no row, so a row
 * must be inserted before any setter takes effect. Only updateCredentials and setNightMode also
 * write updatedAt; the other setters leave it as it was.
 */
package app.driversettings

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ut.eld.view.chat.core.model.DbDriverSettingsDto
import kotlinx.coroutines.flow.Flow

/** The driver settings table (EldDatabase.driverSettingsDao()). */
@Dao
interface DriverSettingsDataSource {
    /**
     * The timestamp is stored in updatedAt exactly as given, so the caller decides its unit.
     */
    @Query("UPDATE driver_settings SET password = :password, updatedAt = :timestamp WHERE driverId = :driverId")
    fun updateCredentials(driverId: Long, password: String, timestamp: Long)

    @Query("UPDATE driver_settings SET isSoundOn = :isEnabled WHERE driverId = :driverId")
    fun setSoundEnabled(driverId: Long, isEnabled: Boolean)

    @Query("UPDATE driver_settings SET isNightModeOn = :isEnabled, updatedAt = :timestamp WHERE driverId = :driverId")
    fun setNightMode(driverId: Long, isEnabled: Boolean, timestamp: Long)

    @Query("UPDATE driver_settings SET isUseAutodetectOdometer = :isEnabled WHERE driverId = :driverId")
    fun setAutodetectOdometers(driverId: Long, isEnabled: Boolean)

    @Query("UPDATE driver_settings SET isUseExtendAutodetectOdometer = :isEnabled WHERE driverId = :driverId")
    fun setExtendedAutodetectOdometers(driverId: Long, isEnabled: Boolean)

    @Query("UPDATE driver_settings SET isUseAutoUpdateFirmware = :isEnabled WHERE driverId = :driverId")
    fun setAutoUpdateFirmware(driverId: Long, isEnabled: Boolean)

    @Query("UPDATE driver_settings SET isUseDiagnosticModeIosix = :isEnabled WHERE driverId = :driverId")
    fun setDiagnosticModeIOSIX(driverId: Long, isEnabled: Boolean)

    @Query("UPDATE driver_settings SET isHighlightViolations = :isEnabled WHERE driverId = :driverId")
    fun setHighlightViolations(driverId: Long, isEnabled: Boolean)

    @Query("UPDATE driver_settings SET powerUpOff = :off WHERE driverId = :driverId")
    fun setPowerUpOff(driverId: Long, off: Boolean)

    @Query("UPDATE driver_settings SET powerDownOff = :off WHERE driverId = :driverId")
    fun setPowerDownOff(driverId: Long, off: Boolean)

    @Query("UPDATE driver_settings SET isUse6pin = :isEnabled WHERE driverId = :driverId")
    fun setSixPin(driverId: Long, isEnabled: Boolean)

    /**
     * Room emits again whenever the table changes, and emits null while the driver has no row.
     */
    @Query("SELECT * FROM driver_settings WHERE driverId = :driverId")
    fun findByDriverIdAsFlow(driverId: Long): Flow<DbDriverSettingsDto?>

    /**
     * Blocking read, returning null when the driver has no row.
     */
    @Query("SELECT * FROM driver_settings WHERE driverId = :driverId")
    fun findByDriverId(driverId: Long): DbDriverSettingsDto?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(settings: DbDriverSettingsDto)
}
