/*
 * Contract for saving, counting, uploading and observing ELD events for sync.
 */
package eventrepository

import eventitem.EventFlowItem
import eventmodel.EventType
import kotlinx.coroutines.flow.Flow

interface EventSyncApi {
    fun hasUnsyncedEvents(): Boolean
    fun saveEvent(type: EventType, description: String)
    fun syncEvents(count: Int): Int
    fun observeEvents(driverId: Long): Flow<EventFlowItem>
}
