/*
 * Turns EventRecord rows into upload entries and into flow items for observers.
 */
package eventmapper

import com.ut.eld.md.model.MdEventCode
import eldevent.EventLogEntry
import eventitem.EventFlowItem
import eventmodel.EventRecord
import events.EldEvents
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class EventConverter {

    /**
     * mdCode is matched by enum name against every malfunction and diagnostic code and sent as
     * that code's code; an unknown name goes out unchanged. The time is rendered in UTC.
     */
    fun convert(record: EventRecord): EventLogEntry = EventLogEntry(
        id = record.id,
        driverId = record.userId,
        eventType = EldEvents.categoryOf(record.eventType),
        status = record.eventType.name,
        mdCode = record.mdCode?.let { name -> mdCodes.firstOrNull { (it as Enum<*>).name == name }?.code ?: name },
        time = DateTime(record.time, DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS"),
        comment = record.description,
        location = record.location,
    )

    /**
     * unsyncedCount counts the records whose needsSync is true.
     */
    fun toFlowItem(records: List<EventRecord>): EventFlowItem =
        EventFlowItem(records, records.count { it.needsSync })

    private companion object {
        val mdCodes: List<MdEventCode> =
            MdEventCode.MulfunctionCode.values().toList() + MdEventCode.DiagnosticCode.values()
    }
}
