package app.telematics

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One telematics record waiting for upload (table `telematics`). */
@Entity(tableName = "telematics", indices = [Index("driverId", "vehicleId")])
data class TelematicsDbEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val recordTime: Long,
    val driverId: Long,
    val vehicleId: Long,
    val reason: String,
    val coordinates: String,
    val dtcCodes: String?,
    val drivingSeconds: Int,
    val idlingSeconds: Int,
    val fuelUsed: Float?,
    val fuelEconomyMiles: Float?,
    val fuelEconomyGallons: Float?,
    val fuelLevel: Float?,
    val batteryVoltage: Float?,
    val engineCoolantTemp: Float?,
    val engineCoolantLevel: Float?,
    val engineOilTemp: Float?,
    val engineOilPressure: Float?,
    val transOilTemp: Float?,
)
