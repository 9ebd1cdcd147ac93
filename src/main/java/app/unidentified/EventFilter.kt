/*
 * Chooses which unidentified driving events to keep, given the driver's own driving events.
 */
package app.unidentified

import app.events.DrivingEvent
import com.ut.eld.api.model.UnidentifiedDrivingEventDto

interface EventFilter {
    fun filter(items: List<UnidentifiedDrivingEventDto>, events: List<DrivingEvent>): List<UnidentifiedDrivingEventDto>
}
