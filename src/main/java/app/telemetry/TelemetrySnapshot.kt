/*
 * Holds the latest readings of one device, with -1.0 marking any value not yet known. empty()
 * gives the all-unknown state. withValues builds a complete new snapshot, so an update replaces
 * the whole snapshot instead of changing fields.
 */
package app.telemetry

/** The last IOSiX values of one device, as EldTelemetryLogger writes them to the log file. */
data class TelemetrySnapshot(
    val serial: String = "",
    val speed: Double = -1.0,
    val rpm: Double = -1.0,
    val steeringWheelAngle: Double = -1.0,
    val odometer: Double = -1.0,
    val acceleratorPosition: Double = -1.0,
    val brakePosition: Double = -1.0,
    val engineCoolantTemp: Double = -1.0,
    val massAirFlow: Double = -1.0,
    val engineLoad: Double = -1.0,
    val intakeTemp: Double = -1.0,
    val fuelLevel: Double = -1.0,
    val tripDistance: Double = -1.0,
    val voltage: Double = -1.0,
    val fuelRate: Double = -1.0,
    val throttlePosition: Double = -1.0,
    val engineOilTemp: Double = -1.0,
    val oilPressure: Double = -1.0,
) {
    /**
     * This is a positional constructor call, so the arguments must stay in the declared property
     * order. All of them except serial are Doubles, so a swap would still compile.
     */
    fun withValues(
        serial: String, speed: Double, rpm: Double, steeringWheelAngle: Double, odometer: Double,
        acceleratorPosition: Double, brakePosition: Double, engineCoolantTemp: Double, massAirFlow: Double,
        engineLoad: Double, intakeTemp: Double, fuelLevel: Double, tripDistance: Double, voltage: Double,
        fuelRate: Double, throttlePosition: Double, engineOilTemp: Double, oilPressure: Double,
    ) = TelemetrySnapshot(
        serial, speed, rpm, steeringWheelAngle, odometer, acceleratorPosition, brakePosition, engineCoolantTemp,
        massAirFlow, engineLoad, intakeTemp, fuelLevel, tripDistance, voltage, fuelRate, throttlePosition,
        engineOilTemp, oilPressure
    )

    companion object {
        // Returns the snapshot with every reading at -1.0, the unknown marker.
        fun empty() = TelemetrySnapshot()
    }
}
