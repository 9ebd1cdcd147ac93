/*
 * Room access to the location_states table: inserts, the rows covering a time window, and the
 * newest row.
 */
package eld.location

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface LocationStateDao {
    @Insert
    fun insert(state: LocationStateEntity): Long

    /** The rows inside [from, to) plus the last one before [from] (the state the window starts in). */
    @Query(
        "SELECT * FROM location_states WHERE time >= (SELECT IFNULL(MAX(time), 0) FROM location_states WHERE time <= :from) " +
            "AND time < :to ORDER BY time, id"
    )
    /**
     * With no row at or before from, IFNULL gives 0, so every row before to is returned. Rows with
     * equal times keep insert order by id.
     */
    fun statesIn(from: Long, to: Long): List<LocationStateEntity>

    @Query("SELECT * FROM location_states ORDER BY time DESC, id DESC LIMIT 1")
    fun latest(): LocationStateEntity?
}
