/*
 * Holds scan results in a StateFlow as a map keyed by address; clearing swaps in an empty map.
 */
package bluetooth

import kotlinx.coroutines.flow.MutableStateFlow

/** Adapters found by Bluetooth scans (by address), kept until the cache is cleared (e.g. at phone shutdown). */
class BluetoothScanResultsRepository {
    private val results = MutableStateFlow<Map<String, String>>(emptyMap())

    fun clearScanResultsCache() {
        results.value = emptyMap()
    }
}
