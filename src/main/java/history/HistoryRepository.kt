package history

import app.eld2.EldRemoteDataSourceContract
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The driver's log history as last fetched from the server. */
class HistoryRepository(private val remote: EldRemoteDataSourceContract) {
    private val _events = MutableStateFlow<List<HistoryEvent>>(emptyList())
    val events: StateFlow<List<HistoryEvent>> = _events

    /** Replaces the local copy with the server's; on failure the local copy stays. */
    suspend fun sync(): Boolean {
        val resource = remote.fetchHistory()
        if (resource.isSuccessfull()) _events.value = resource.data?.events.orEmpty()
        return resource.isSuccessfull()
    }

    /** Drops the local copy (another device or a forced login may have changed the log) and fetches again. */
    suspend fun reset() {
        _events.value = emptyList()
        sync()
    }
}
