/*
 * Checks sensor readings against fixed limits. Every bound is inclusive; for example, a voltage of
 * exactly 11.9f or 14.8f counts as out of range. No units are checked.
 */
package app.telemetry2

object SensorThresholds {
    fun isVoltageOutOfRange(value: Float): Boolean {
        return value <= 11.9f || value >= 14.8f
    }

    fun isCoolantLevelLow(value: Float): Boolean {
        return value <= 90
    }

    fun isCoolantTempHigh(value: Float): Boolean {
        return value >= 246
    }

    fun isOilPressureLow(value: Float): Boolean {
        return value <= 17.9f
    }

    fun isOilTempHigh(value: Float): Boolean {
        return value >= 245
    }

    fun isFuelLevelLow(value: Float): Boolean {
        return value <= 10f
    }

    fun isTransmissionOilTempHigh(value: Float): Boolean {
        return value >= 210
    }
}
