package events

import org.joda.time.DateTime
import status.DutyStatus

/** A malfunction or diagnostic event row: [code] is its status (logged / cleared), [mdCode] the MdEventCode name. */
data class DutyEvent(
    val id: Long,
    val code: DutyStatus,
    val mdCode: String?,
    val timestamp: DateTime,
    val comment: String,
)
