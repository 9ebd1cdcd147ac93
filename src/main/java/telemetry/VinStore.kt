package telemetry

/** The VIN of the vehicle currently in use. */
object VinStore {
    @Volatile
    var currentVin: String = ""
        private set

    fun setCurrentVin(vin: String) {
        currentVin = vin
    }
}
