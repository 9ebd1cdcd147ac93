/*
 * Holds one mutable telemetry record. Every field defaults to null except needSync, which defaults
 * to false. Because it is a data class, it gets equals, hashCode and copy over all eighteen
 * constructor fields.
 */
package app.telemetry2

data class TelemetryEntity(
    var recordTime: String? = null,
    var vehicleId: String? = null,
    var reason: String? = null,
    var coordinates: String? = null,
    var drivingSeconds: Int? = null,
    var idleSeconds: Int? = null,
    var fuelUsed: Float? = null,
    var fuelEconomyMiles: Float? = null,
    var fuelEconomyGallons: Float? = null,
    var fuelLevel: Float? = null,
    var batteryVoltage: Float? = null,
    var engineCoolantTemp: Float? = null,
    var engineCoolantLevel: Float? = null,
    var engineOilTemp: Float? = null,
    var engineOilPressure: Float? = null,
    var transmissionOilTemp: Float? = null,
    var arrayInStringDTC: String? = null,
    var needSync: Boolean = false
) {
    /**
     * Builds a multi-line text with labels padded to line up the colons. Null fields print as
     * "null". The field order differs from the constructor, and needSync is not included.
     */
    val describe: String
        get() {
            return "TelematicsModel:\n" +
                    "             Reason: $reason\n" +
                    "        Coordinates: $coordinates\n" +
                    "         RecordTime: $recordTime\n" +
                    "          VehicleID: $vehicleId\n" +
                    "        IdleSeconds: $idleSeconds\n" +
                    "     DrivingSeconds: $drivingSeconds\n" +
                    "          FuelLevel: $fuelLevel\n" +
                    "   FuelEconomyMiles: $fuelEconomyMiles\n" +
                    " FuelEconomyGallons: $fuelEconomyGallons\n" +
                    "           FuelUsed: $fuelUsed\n" +
                    " EngineCoolantLevel: $engineCoolantLevel\n" +
                    "  EngineCoolantTemp: $engineCoolantTemp\n" +
                    "  EngineOilPressure: $engineOilPressure\n" +
                    "      EngineOilTemp: $engineOilTemp\n" +
                    "TransmissionOilTemp: $transmissionOilTemp\n" +
                    "            Voltage: $batteryVoltage\n" +
                    "               Dtcs: $arrayInStringDTC"
        }
}
