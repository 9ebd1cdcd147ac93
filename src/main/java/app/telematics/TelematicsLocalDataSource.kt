/*
 * Gives Room access to pending telematics rows: insert them, read one driver and vehicle's rows
 * oldest first, and delete them.
 */
package app.telematics

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface TelematicsLocalDataSource {
    /**
     * id breaks ties between rows with equal recordTime, so the order is stable.
     */
    @Query("SELECT * FROM telematics WHERE driverId = :driverId AND vehicleId = :vehicleId ORDER BY recordTime, id")
    suspend fun findByDriverIdAndVehicleId(driverId: Long, vehicleId: Long): List<TelematicsDbEntity>

    @Delete
    suspend fun delete(items: List<TelematicsDbEntity>)

    @Insert
    suspend fun insert(vararg items: TelematicsDbEntity)
}
