package core

/** Keeps the firmware version text last reported by the adapter. */
object FlavorProvider {
    @Volatile
    var firmware: String = ""
        private set

    fun updateFirmware(firmware: String) {
        this.firmware = firmware
    }
}
