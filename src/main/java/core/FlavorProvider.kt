/*
 * Holds one firmware text, replaced whole on each update and visible across threads.
 */
package core

/** Keeps the firmware version text last reported by the adapter. */
object FlavorProvider {
    @Volatile
    private var firmware: String = ""

    fun updateFirmware(firmware: String) {
        this.firmware = firmware
    }
}
