package firmware

/** One firmware version the adapter can be rolled to. */
data class FirmwareItem(val roll: Int)
