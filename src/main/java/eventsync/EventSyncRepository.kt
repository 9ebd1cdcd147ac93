/*
 * Stores driver events locally with a sync flag and uploads them to the remote source in batches.
 * syncEvents reads up to count unsynced records for the current driver id, converts each one, and
 * uploads the batch. Only when the upload succeeds does it mark those records synced and delete
 * local rows up to a bound that spares the driver's latest record. observeEvents maps the local
 * flow through the same converter.
 */
package eventsync

import com.ut.eld.view.Loggable
import datasource.LocalEventDataSource
import datasource.RemoteEventDataSource
import eventitem.EventFlowItem
import eventmapper.EventConverter
import eventmodel.EventRecord
import eventmodel.EventType
import eventrepository.EventSyncApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import session.SessionDataUseCase
import time.TimeNowUseCase

class EventSyncRepository(
    private val sessionDataUseCase: SessionDataUseCase,
    private val timeNowUseCase:     TimeNowUseCase,
    private val localDataSource:    LocalEventDataSource,
    private val remoteDataSource:   RemoteEventDataSource
) : Loggable, EventSyncApi {

    private val converter: EventConverter = EventConverter()

    override fun hasUnsyncedEvents(): Boolean {
        return localDataSource.hasUnsynced(sessionDataUseCase.driverId())
    }

    override fun saveEvent(type: EventType, description: String) {
        val record = EventRecord(
            userId      = sessionDataUseCase.driverId(),
            eventType   = type,
            description = description,
            time        = timeNowUseCase.now().millis,
            needsSync   = true
        )
        // Only the logged copy carries the id returned by insert; the record passed to insert is
        // left as built.
        log("save: ${record.copy(id = localDataSource.insert(record))}")
    }

    override fun syncEvents(count: Int): Int {
        val list = localDataSource.getUnsynced(sessionDataUseCase.driverId(), count)
        log("sync: ${list.size}")
        val converted = list.map { converter.convert(it) }

        val done = remoteDataSource.upload(converted)
        log("sync: done? -> $done")
        if (done) {
            // With no latest id, -1L is used, so the remove below only matches a record whose id
            // is -1.
            val latestEventId = localDataSource.getLatestId(sessionDataUseCase.driverId()) ?: -1L

            // If the latest event was synced, it is kept and everything before it is removed.
            val latestDeletedId =
                list.map {
                    it.id
                }.toMutableList().apply {
                    localDataSource.markSynced(sessionDataUseCase.driverId(), this)
                }.let {
                    when {
                        // Example: with uploaded ids [5, 6, 7] and latest id 7, rows up to 6 are
                        // deleted. If the latest id is 9, rows up to 7 (the last id in list order)
                        // are deleted. An empty batch yields null, so nothing is deleted.
                        it.remove(latestEventId) -> latestEventId - 1L
                        else -> it.lastOrNull()
                    }
                }

            log("sync: markSynced! LATEST ID $latestEventId, remove everything <= $latestDeletedId")

            latestDeletedId?.let {
                localDataSource.deleteUpTo(sessionDataUseCase.driverId(), it)
            }
        }
        // A failed upload returns 0 and leaves the records flagged unsynced for a later call.
        return if (done) list.size else 0
    }

    override fun observeEvents(driverId: Long): Flow<EventFlowItem> {
        return localDataSource.observe(driverId)
            .map { converter.toFlowItem(it) }
    }
}
