/*
 * Room row of the vehicles table: one vehicle with non-null details and flags, tagged with a
 * sessionId.
 */
package app.vehicles.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "vehicles")
data class VehicleEntity(
    @PrimaryKey val id: Long,
    val sessionId: String,
    val detail1: String,
    val detail2: String,
    val detail3: String,
    val detail4: String,
    val detail5: String,
    val flag1: Boolean,
    val flag2: Boolean,
    val flag3: Boolean,
    val flag4: Boolean,
)
