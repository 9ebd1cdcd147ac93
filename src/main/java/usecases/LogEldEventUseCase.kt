package usecases

import android.location.Location
import com.ut.eld.data.UserData
import events.EldEventsRepository
import events.Event
import org.joda.time.DateTime
import records.GeoUtils
import status.DutyStatus

/** Logs a duty status change into the ELD events table, makes it the current duty event, then calls back. */
class LogEldEventUseCase(private val eventsRepository: EldEventsRepository) {

    fun logEvent(status: DutyStatus, time: DateTime, comment: String, location: Location?, onCompleted: () -> Unit) {
        val coordinates = location?.let { GeoUtils.fromCoordinates(it.latitude, it.longitude) }
        val row = eventsRepository.save(status, time, comment, coordinates)
        UserData.currentDutyEvent = Event(row.id, row.driverId, row.status, time, comment)
        onCompleted()
    }
}
