/*
 * Holds the start instant of one driving duty-status event.
 */
package app.events

import org.joda.time.DateTime

/** A Driving duty status event of the driver, as stored in the ELD events table. */
data class DrivingEvent(val start: DateTime) {
    fun startDateTime(): DateTime = start
}
