/*
 * Sends a batch in one call and reports only whether the call succeeded, not the server's reply.
 */
package datasource

import eldevent.EventLogEntry
import tellelor.EventLogApi

/** Uploads converted events through the event log API; true when the server accepted them. */
class RemoteEventDataSource(private val api: EventLogApi) {
    fun upload(events: List<EventLogEntry>): Boolean = api.uploadEvents(events).isSuccessfull()
}
