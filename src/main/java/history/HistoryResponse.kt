package history

import com.ut.eld.api.body.BaseEldResponse

/** The server's log history: events of the session's driver (or unidentified ones), oldest first. */
class HistoryResponse(val events: List<HistoryEvent>? = null) : BaseEldResponse() {
    override fun toString(): String = "HistoryResponse(status=$status, events=$events)"
}

/** One logged event as the server holds it; `driverId` is empty for an unidentified one. */
data class HistoryEvent(
    val uniqueId: String,
    val recordTime: String,
    val driverId: String,
    val type: String,
    val comment: String = "",
)
