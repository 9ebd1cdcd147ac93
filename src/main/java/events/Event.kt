package events

import org.joda.time.DateTime
import status.DutyStatus

/** A logged duty status event (UserData.currentDutyEvent). */
data class Event(
    val id: Long,
    val driverId: Long,
    val status: DutyStatus,
    val time: DateTime,
    val comment: String,
)
