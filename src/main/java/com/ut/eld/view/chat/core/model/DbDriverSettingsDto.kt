package com.ut.eld.view.chat.core.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A row of the driver settings table, one per driver. */
@Entity(tableName = "driver_settings")
data class DbDriverSettingsDto(
    @PrimaryKey val driverId: Long,
    val password: String,
    val isNightModeOn: Boolean,
    val isSoundOn: Boolean,
    val isHighlightViolations: Boolean,
    val isUseAutodetectOdometer: Boolean,
    val isUseExtendAutodetectOdometer: Boolean,
    val isUseDiagnosticModeIosix: Boolean,
    val isUseAutoUpdateFirmware: Boolean,
    val isUse6pin: Boolean,
    val updatedAt: Long,
    val powerUpOff: Boolean,
    val powerDownOff: Boolean,
)
