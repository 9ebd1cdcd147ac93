package bluetooth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Adapters found by Bluetooth scans (by address), kept until the cache is cleared (e.g. at phone shutdown). */
class BluetoothScanResultsRepository {
    private val results = MutableStateFlow<Map<String, String>>(emptyMap())

    /** Address to name of the adapters seen. */
    val scanResults: StateFlow<Map<String, String>> = results

    fun add(address: String, name: String) {
        results.value = results.value + (address to name)
    }

    fun clearScanResultsCache() {
        results.value = emptyMap()
    }
}
