/*
 * Room queries over eld_events that serve an upload cycle. New rows start with needsSync set and
 * are read oldest-first by id, in batches or all at once. They are then marked synced by id and
 * pruned up to an id. Other queries feed a Flow, the malfunction lookup and duty-time windows.
 */
package com.ut.eld.view.chat.core.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface EldEventDao {
    @Insert
    fun insert(event: EldEventEntity): Long

    /**
     * The query gives 0 or 1, which Room maps to a Boolean, a cheap test before fetching rows.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM eld_events WHERE driverId = :driverId AND needsSync = 1)")
    fun hasUnsynced(driverId: Long): Boolean

    @Query("SELECT * FROM eld_events WHERE driverId = :driverId AND needsSync = 1 ORDER BY id LIMIT :count")
    fun getUnsynced(driverId: Long, count: Int): List<EldEventEntity>

    @Query("SELECT * FROM eld_events WHERE driverId = :driverId AND needsSync = 1 ORDER BY id")
    fun getAllUnsynced(driverId: Long): List<EldEventEntity>

    /**
     * Null when the driver has no rows at all.
     */
    @Query("SELECT MAX(id) FROM eld_events WHERE driverId = :driverId")
    fun getLatestId(driverId: Long): Long?

    @Query("UPDATE eld_events SET needsSync = 0 WHERE driverId = :driverId AND id IN (:ids)")
    fun markSynced(driverId: Long, ids: List<Long>)

    /**
     * Deletes only rows already marked synced, so unsynced rows at or below id survive. markSynced
     * must run first.
     */
    @Query("DELETE FROM eld_events WHERE driverId = :driverId AND id <= :id AND needsSync = 0")
    fun deleteUpTo(driverId: Long, id: Long)

    /**
     * The Flow emits again whenever eld_events changes.
     */
    @Query("SELECT * FROM eld_events WHERE driverId = :driverId ORDER BY id")
    fun observe(driverId: Long): Flow<List<EldEventEntity>>

    /**
     * Not filtered by driver: the newest row with this code across all drivers.
     */
    @Query("SELECT * FROM eld_events WHERE mdCode = :mdCode ORDER BY id DESC LIMIT 1")
    fun latestMdEvent(mdCode: String): EldEventEntity?

    @Query("SELECT * FROM eld_events WHERE driverId = :driverId AND time >= :fromMillis AND time < :toMillis ORDER BY time, id")
    fun dutyEvents(driverId: Long, fromMillis: Long, toMillis: Long): List<EldEventEntity>

    /**
     * Rows with equal time are ordered by the higher id, so the later insert wins.
     */
    @Query("SELECT * FROM eld_events WHERE driverId = :driverId AND time < :millis ORDER BY time DESC, id DESC LIMIT 1")
    fun lastEventBefore(driverId: Long, millis: Long): EldEventEntity?
}
