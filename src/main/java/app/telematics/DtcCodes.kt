package app.telematics

import app.telemetry2.StatusPair

/**
 * Entries are separated by '#', each entry is "value@status"; malformed entries are skipped.
 */
fun TelematicsDbEntity.parseDtcCodes(): List<StatusPair> {
    // "A1@1#B2#C3@0" gives two pairs; parts after a second '@' are ignored, and null gives an
    // empty list.
    return dtcCodes?.split("#")
        ?.mapNotNull {
            val array = it.split("@")
            if (array.size >= 2) {
                StatusPair().apply {
                    value = array[0]
                    status = array[1]
                }
            } else {
                null
            }
        } ?: listOf()
}
