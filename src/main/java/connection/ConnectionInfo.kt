/*
 * Reports a read as Idle, a progress number, or the finished record list. Idle overrides toString
 * because objects lack a data class's.
 */
package connection

import records.CachedRecord

/** Progress of reading the adapter's stored records. */
sealed class ConnectionInfo {
    object Idle : ConnectionInfo() {
        override fun toString() = "Idle"
    }

    data class Progress(val progress: Int) : ConnectionInfo()

    data class Records(val records: List<CachedRecord>) : ConnectionInfo()
}
