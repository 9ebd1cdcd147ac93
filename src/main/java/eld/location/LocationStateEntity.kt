package eld.location

import androidx.room.Entity
import androidx.room.PrimaryKey
import telemetry.EngineState

/** From [time] on (until the next row) the engine was in [engineState] and a location fix was or was not at hand. */
@Entity(tableName = "location_states")
data class LocationStateEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val time: Long,
    val engineState: EngineState,
    val hasLocation: Boolean,
)
