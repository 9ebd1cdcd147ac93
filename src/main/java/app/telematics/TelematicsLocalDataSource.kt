package app.telematics

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface TelematicsLocalDataSource {
    @Query("SELECT * FROM telematics WHERE driverId = :driverId AND vehicleId = :vehicleId ORDER BY recordTime, id")
    suspend fun findByDriverIdAndVehicleId(driverId: Long, vehicleId: Long): List<TelematicsDbEntity>

    @Query("DELETE FROM telematics WHERE driverId = :driverId AND vehicleId = :vehicleId")
    suspend fun clear(driverId: Long, vehicleId: Long)

    @Insert
    suspend fun insert(vararg items: TelematicsDbEntity)
}
