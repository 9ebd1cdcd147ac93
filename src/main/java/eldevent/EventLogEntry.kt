package eldevent

/**
 * One ELD event as uploaded through EldAPI.logEldEvents: [time] is "yyyy-MM-dd'T'HH:mm:ss.SSS" in UTC,
 * [eventType] the FMCSA event type (1 duty, 5 login/logout, 7 malfunction/diagnostic), [status] the DutyStatus name,
 * [mdCode] the malfunction/diagnostic code or null.
 */
data class EventLogEntry(
    val id: Long,
    val driverId: Long,
    val eventType: Int,
    val status: String,
    val mdCode: String?,
    val time: String,
    val comment: String,
    val location: String?,
)
