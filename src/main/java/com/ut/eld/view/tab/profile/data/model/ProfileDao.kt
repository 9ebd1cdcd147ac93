/*
 * Finds one profile by driver and day. upsert uses REPLACE, which removes any row clashing on the
 * unique (driverId, dateKey) index and returns the new row id.
 */
package com.ut.eld.view.tab.profile.data.model

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ProfileDao {
    @Query("SELECT * FROM profiles WHERE driverId = :driverId AND dateKey = :dateKey LIMIT 1")
    fun find(driverId: Long, dateKey: String): Profile?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(profile: Profile): Long
}
