package eventitem

import eventmodel.EventRecord

/** What observers of a driver's events receive: the events (oldest first) and how many still wait for upload. */
data class EventFlowItem(val events: List<EventRecord>, val unsyncedCount: Int)
