/*
 * Adapts the Room events DAO to EventRecord for the sync side. Each call passes the driver id
 * through and converts rows in both directions: EventRecord's userId, eventType and description
 * are the entity's driverId, status and comment.
 */
package datasource

import com.ut.eld.view.chat.core.room.EldEventDao
import com.ut.eld.view.chat.core.room.EldEventEntity
import eventmodel.EventRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The ELD events table as EventSyncRepository uses it. */
class LocalEventDataSource(private val dao: EldEventDao) {
    fun hasUnsynced(driverId: Long): Boolean = dao.hasUnsynced(driverId)

    /**
     * The record's id is not carried over, so any id it holds is ignored on insert.
     */
    fun insert(record: EventRecord): Long = dao.insert(
        EldEventEntity(
            driverId = record.userId, status = record.eventType, mdCode = record.mdCode, time = record.time,
            comment = record.description, location = record.location, needsSync = record.needsSync,
        )
    )

    /** Oldest first. */
    fun getUnsynced(driverId: Long, count: Int): List<EventRecord> = dao.getUnsynced(driverId, count).map { it.toRecord() }

    fun getLatestId(driverId: Long): Long? = dao.getLatestId(driverId)

    fun markSynced(driverId: Long, ids: MutableList<Long>) = dao.markSynced(driverId, ids)

    /** Deletes the driver's synced rows with id <= [id]. */
    fun deleteUpTo(driverId: Long, id: Long) = dao.deleteUpTo(driverId, id)

    /**
     * Each emission of the DAO's flow is converted whole, so observers always receive complete
     * lists of EventRecord.
     */
    fun observe(driverId: Long): Flow<List<EventRecord>> = dao.observe(driverId).map { rows -> rows.map { it.toRecord() } }

    private fun EldEventEntity.toRecord() = EventRecord(
        id = id, userId = driverId, eventType = status, description = comment, time = time,
        needsSync = needsSync, mdCode = mdCode, location = location,
    )
}
