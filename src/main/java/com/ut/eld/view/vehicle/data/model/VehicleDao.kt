/*
 * Room queries over vehicles, scoped to a session id. The active filter flag2 = 1 appears in both
 * the Flow query and the one-shot query, so the two must change together.
 */
package com.ut.eld.view.vehicle.data.model

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import app.vehicles.data.VehicleEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface VehicleDao {
    /** Active = flag2 (the vehicle is in service; flag1 is the auto-VIN flag). */
    @Query("SELECT * FROM vehicles WHERE sessionId = :sessionId AND flag2 = 1 ORDER BY id")
    fun observeAllActive(sessionId: String): Flow<List<VehicleEntity>>

    /**
     * Null when no vehicle has this id, in any session.
     */
    @Query("SELECT * FROM vehicles WHERE id = :id")
    suspend fun findById(id: String): VehicleEntity?

    @Update
    suspend fun update(vehicle: VehicleEntity)

    @Query("SELECT * FROM vehicles WHERE sessionId = :sessionId ORDER BY id")
    suspend fun findAll(sessionId: String): List<VehicleEntity>

    @Query("SELECT * FROM vehicles WHERE sessionId = :sessionId AND flag2 = 1 ORDER BY id")
    suspend fun findAllActive(sessionId: String): List<VehicleEntity>

    /**
     * REPLACE overwrites rows that share a primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vehicles: List<VehicleEntity>)
}
