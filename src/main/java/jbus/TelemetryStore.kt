package jbus

/** Last live values from the Wireless Link adapter (-1 unknown). */
class TelemetryStore {
    @Volatile var rpm = -1.0
    @Volatile var speed = -1f
    @Volatile var odometerText = ""
    @Volatile var engineHours = -1.0

    companion object {
        @JvmField val instance = TelemetryStore()
    }
}
