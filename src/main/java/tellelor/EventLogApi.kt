package tellelor

import com.ut.eld.api.Resource
import com.ut.eld.api.body.EventLogResponse
import eldevent.EventLogEntry

interface EventLogApi {
    fun uploadEvents(events: List<EventLogEntry>): Resource<EventLogResponse>
}
