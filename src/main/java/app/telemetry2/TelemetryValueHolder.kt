/*
 * Shared state that TelemetryTrigger reads to build each record and writes back after a push.
 * Sensor fields start at -1 for no reading, alert flags hold back repeat alerts until reset, and
 * each fuel and fuel-economy pair keeps a running counter beside its value at the last push.
 */
package app.telemetry2

import app.eld.greaterThanFloat

/**
 * Holds the latest telemetry values and alert flags used to build a [TelemetryEntity].
 */
object TelemetryValueHolder {
    // Engine state

    @Volatile var drivingSeconds: Long = 0L

    @Volatile var idleSeconds: Long = 0L


    @Volatile var coordinates: String? = null


    @Volatile
    var lastFuelBusValue: Int = -1


    @Volatile
    var batteryVoltageAlertTriggered: Boolean = false
    @Volatile
    var engineCoolantLevelAlertTriggered: Boolean = false
    @Volatile
    var engineCoolantTempAlertTriggered: Boolean = false
    @Volatile
    var engineOilTempAlertTriggered: Boolean = false
    @Volatile
    var engineOilPressureAlertTriggered: Boolean = false
    @Volatile
    var transmissionOilTempAlertTriggered: Boolean = false
    @Volatile
    var fuelLevelAlertTriggered: Boolean = false

    /**
     * Running counters; each Prev field holds the value at the last push, and a record reports the
     * difference.
     */
    @Volatile var fuelUsed = 0.0f
    @Volatile var fuelUsedPrev = 0.0f
    @Volatile var fuelEconomyMiles = 0f
    @Volatile var fuelEconomyMilesPrev = 0f


    /**
     * -1 means no reading: evaluateAlerts skips any sensor still at -1, and resetAll puts them
     * back to it.
     */
    @Volatile var fuelLevel = -1f
    @Volatile var engineCoolantLevel = -1f
    @Volatile var engineCoolantTemp = -1f
    @Volatile var engineOilPressure = -1f
    @Volatile var engineOilTemp = -1f
    @Volatile var transmissionOilTemp = -1f
    @Volatile var batteryVoltage = -1f

    @Volatile var dtcCodes = ""

    /**
     * True only when both values pass greaterThanFloat() and the counter rose, as 100 to 120.5; an
     * equal or lower current value gives false, and a push then reports zero.
     */
    fun isFuelValid(): Boolean {
        return fuelUsed.greaterThanFloat() &&
                fuelUsedPrev.greaterThanFloat() &&
                fuelUsed > fuelUsedPrev
    }

    fun isFuelEconomyValid(): Boolean {
        return fuelEconomyMiles.greaterThanFloat() &&
                fuelEconomyMilesPrev.greaterThanFloat() &&
                fuelEconomyMiles > fuelEconomyMilesPrev
    }

    /**
     * Sensor readings are kept; clearing the flags lets any condition still out of range alert
     * again.
     */
    fun resetAlertFlags() {
        fuelLevelAlertTriggered = false
        engineCoolantLevelAlertTriggered = false
        engineCoolantTempAlertTriggered = false
        engineOilPressureAlertTriggered = false
        engineOilTempAlertTriggered = false
        transmissionOilTempAlertTriggered = false
        batteryVoltageAlertTriggered = false
    }


    /** Resets all values and alert flags. */
    fun resetAll() {
        // Sensors return to -1, so no sensor alert fires until fresh readings arrive.
        drivingSeconds = 0
        idleSeconds = 0
        coordinates = null
        lastFuelBusValue = -1

        fuelUsed = 0f
        fuelUsedPrev = 0f
        fuelEconomyMiles = 0f
        fuelEconomyMilesPrev = 0f


        fuelLevel = -1f
        engineCoolantLevel = -1f
        engineCoolantTemp = -1f
        engineOilTemp = -1f
        engineOilPressure = -1f
        transmissionOilTemp = -1f
        batteryVoltage = -1f

        dtcCodes = ""

        resetAlertFlags()
    }

}
