package com.ut.eld.view.chat.core.model

import org.joda.time.DateTime

/** One driver's settings: toggles, password and the adapter power flags. */
data class DriverSettings(
    val driverId: Long,
    val password: String,
    val isNightModeOn: Boolean = false,
    val isSoundOn: Boolean = true,
    val isHighlightViolations: Boolean = false,
    val isUseAutodetectOdometer: Boolean = false,
    val isUseExtendAutodetectOdometer: Boolean = false,
    val isUseDiagnosticModeIosix: Boolean = false,
    val isUseAutoUpdateFirmware: Boolean = false,
    val isUse6pin: Boolean = false,
    val updatedAt: DateTime,
    val powerUpOff: Boolean = false,
    val powerDownOff: Boolean = false,
)
