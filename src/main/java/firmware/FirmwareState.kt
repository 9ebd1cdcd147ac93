/*
 * States of a firmware update; Uploading carries its progress and Error its message.
 */
package firmware

/** Where an adapter firmware update stands. */
sealed class FirmwareState {
    object Idle : FirmwareState()
    object Starting : FirmwareState()
    data class Uploading(val progress: Int) : FirmwareState()
    object Done : FirmwareState()
    object TimedOut : FirmwareState()
    data class Error(val message: String) : FirmwareState()
}
