/*
 * Drops unidentified driving records that fail sanity checks or share a start time with a known
 * driving event. filter keeps only the items for which isValid returns true. isValid tests its
 * checks in order, logs the first failing reason and returns false. It returns true only when
 * every check passes.
 */
package app.unidentified

import com.ut.eld.api.model.UnidentifiedDrivingEventDto
import com.ut.eld.view.Loggable
import logging.AppLogger
import app.events.DrivingEvent
import java.util.concurrent.TimeUnit

class UnidentifiedEventFilter: EventFilter, Loggable {

    /**
     * Computed once per instance: 1 minute gives 60000 ms.
     */
    private val minValidDurationMs = TimeUnit.MINUTES.toMillis(MIN_VALID_DURATION_MINUTES)

    override fun filter(
        items: List<UnidentifiedDrivingEventDto>,
        events: List<DrivingEvent>
    ): List<UnidentifiedDrivingEventDto> {
        return items.filter {
            isValid(it, events)
        }
    }

    private fun isValid(item: UnidentifiedDrivingEventDto, events: List<DrivingEvent>): Boolean {
        logToFile("isValid: Validating $item")

        val result = when {

            item.distance <= 0 -> "isValid: distance is 0 or less than 0 "

            item.vehicleInternalId <= 0 -> "isValid: invalid record with no vehicle id: $item"

            // Odometer values above Int.MAX_VALUE (2147483647) are rejected, so kept items have
            // odometers that fit in an Int.
            item.odometerStart > Int.MAX_VALUE || item.odometerEnd > Int.MAX_VALUE ->
                "isValid: odometerStart[${item.odometerStart}] or odometerEnd[${item.odometerEnd}]  is grater then Int.MAX_VALUE"

            item.startTime <= 0 || item.endTime <= 0 ->
                "isValid: start or end time is invalid"

            // A 45 s event (45000 ms) is dropped, while 60000 ms or longer passes.
            item.endTime - item.startTime < minValidDurationMs ->
                "isValid: event duration is less than MIN_VALID_DURATION_MINUTES $MIN_VALID_DURATION_MINUTES"

            else -> {
                // Matching needs exact millisecond equality of start times; a known event starting
                // one millisecond apart does not exclude the item. The list is scanned in full for
                // each item.
                val eventWithSameStartTime = events.find { it.startDateTime().millis == item.startTime }
                if (eventWithSameStartTime != null) {
                    "isValid: eventWithSameStartTime ->  ${eventWithSameStartTime}"
                } else {
                    // Returns directly so that only rejection reasons reach the log below.
                    return true
                }
            }
        }

        logToFile(result)
        return false
    }

    /**
     * Both log and logToFile go to AppLogger.log, so the two share one sink.
     */
    override fun log(msg: String) {
        AppLogger.log(msg)
    }

    override fun logToFile(msg: String) {
        AppLogger.log(msg)
    }

    companion object {
        private const val MIN_VALID_DURATION_MINUTES = 1L
    }
}
