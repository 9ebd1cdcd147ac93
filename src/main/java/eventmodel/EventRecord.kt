package eventmodel

/** A row of the ELD events table as the sync side sees it. */
data class EventRecord(
    val id: Long = 0,
    val userId: Long,
    val eventType: EventType,
    val description: String,
    val time: Long,
    val needsSync: Boolean,
    val mdCode: String? = null,
    val location: String? = null,
)
