/*
 * Each state carries the adapter flavor. Only Connected carries firmware, empty by default, and
 * firmwareVersion returns the same value.
 */
package connection

import core.BuildFlavor

/** Connection state of an ELD adapter of flavor [model]. */
sealed class ConnectionState {
    abstract val model: BuildFlavor

    data class Idle(override val model: BuildFlavor) : ConnectionState()
    data class Connecting(override val model: BuildFlavor) : ConnectionState()
    data class Connected(override val model: BuildFlavor, val firmware: String = "") : ConnectionState() {
        val firmwareVersion: String get() = firmware
    }
    data class Disconnected(override val model: BuildFlavor) : ConnectionState()
}
