/*
 * Stores the unidentified driving events that pass a filter, one row per event id, keeping each
 * event's whole DTO as Gson JSON. It also formats a location as text showing its coordinates.
 */
package app.unidentified

import android.location.Location
import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import app.events.DrivingEvent
import com.google.gson.Gson
import com.ut.eld.api.model.UnidentifiedDrivingEventDto
import com.ut.eld.view.chat.core.room.EldEventDao
import org.joda.time.DateTime
import status.DutyStatus
import java.util.Locale

/** A published unidentified driving event (table `unidentified_events`); [json] is the whole DTO. */
@Entity(tableName = "unidentified_events")
data class UnidentifiedEventEntity(
    @PrimaryKey val id: String,
    val driverId: Long,
    val vehicleId: Long,
    val startTime: Long,
    val json: String,
) {
    /**
     * Parses json back into the DTO; Gson throws if the stored text is not valid JSON for that
     * type.
     */
    fun toDto(): UnidentifiedDrivingEventDto = Gson().fromJson(json, UnidentifiedDrivingEventDto::class.java)
}

@Dao
interface UnidentifiedEventDao {
    /**
     * REPLACE makes a republished event overwrite the earlier row with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(items: List<UnidentifiedEventEntity>)

    @Query("SELECT * FROM unidentified_events WHERE vehicleId = :vehicleId ORDER BY startTime")
    fun findByVehicleId(vehicleId: Long): List<UnidentifiedEventEntity>
}

/**
 * Keeps the events that [filter] passes against the driver's driving events (ELD events table) and
 * stores them.
 */
class UnidentifiedDrivingUseCase(
    private val filter: EventFilter,
    private val eldEventDao: EldEventDao,
    private val dao: UnidentifiedEventDao,
) {
    fun publish(items: List<UnidentifiedDrivingEventDto>): List<UnidentifiedDrivingEventDto> {
        // An empty batch returns at once, which also keeps minOf and maxOf from throwing on an
        // empty list.
        if (items.isEmpty()) return items
        // The first item's driver stands for the whole batch.
        val driverId = items.first().driverId
        // The window runs from the earliest to one past the latest start time; for example, starts
        // 100 and 250 give the range 100 to 251.
        val drivingEvents = eldEventDao.dutyEvents(driverId, items.minOf { it.startTime }, items.maxOf { it.startTime } + 1)
            .filter { it.status == DutyStatus.Driving }
            .map { DrivingEvent(DateTime(it.time)) }
        val kept = filter.filter(items, drivingEvents)
        // Each row's vehicleId column holds the event's vehicleInternalId.
        dao.insert(kept.map { UnidentifiedEventEntity(it.id, it.driverId, it.vehicleInternalId, it.startTime, Gson().toJson(it)) })
        return kept
    }
}

/** Resolves a location to display text without a network: its coordinates. */
class ReverseGeocodeProvider {
    /**
     * Locale.US keeps the decimal point a dot. For example, 40.5 and -73.25 give "40.500000,
     * -73.250000".
     */
    fun resolve(location: Location): String =
        String.format(Locale.US, "%.6f, %.6f", location.latitude, location.longitude)
}
