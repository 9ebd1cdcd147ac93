/*
 * Stores per-day HOS totals keyed by driver and date key. insert replaces a day's row whole, so
 * recomputed totals overwrite older ones.
 */
package com.ut.eld.view.chat.core.room

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** One driver's HOS totals for one home-zone day ("yyyy-MM-dd"). */
@Entity(tableName = "hos_values", primaryKeys = ["driverId", "dateKey"])
data class HosValues(
    val driverId: Long,
    val dateKey: String,
    val drivingMillis: Long,
    val onDutyMillis: Long,
    /** The day has ended (it lies before today). */
    val isCompleted: Boolean,
) {
    /**
     * A getter with no backing field, so Room stores no column for it. Example: 3 h driving plus 2
     * h on duty gives 5 h.
     */
    val workedMillis: Long get() = drivingMillis + onDutyMillis
}

@Dao
interface HosDao {
    /**
     * "yyyy-MM-dd" keys sort as text in date order.
     */
    @Query("SELECT * FROM hos_values WHERE driverId = :driverId ORDER BY dateKey")
    fun findByDriverId(driverId: Long): List<HosValues>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(values: List<HosValues>)

    @Query("DELETE FROM hos_values WHERE driverId = :driverId")
    fun clearDriver(driverId: Long)

    @Query("DELETE FROM hos_values")
    fun clear()
}
