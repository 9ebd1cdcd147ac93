package records

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * One record the adapter stored (start/stop of engine or driving), from any adapter. Serialised with
 * Gson (DateTime through serialization.DateTimeJsonAdapter) for the unidentified driving worker.
 * [index] is the adapter's sequence number; [INVALID_INDEX] marks a record the adapter could not fill.
 */
class CachedRecord {
    var index: Int = -1
    private var type: EventType = EventType.Unknown
    private var timestamp: DateTime? = null
    /** Odometer in miles. */
    var odometer: Float = 0f
    var engineHours: Float = 0f
    /** "lat,lng", or null when unknown. */
    var coordinates: String? = null

    val id: Int get() = index

    /** Has a known type and a time, and was filled by the adapter. */
    val isValid: Boolean get() = index != INVALID_INDEX && timestamp != null && type != EventType.Unknown

    fun eventType(): EventType = type

    fun setEventType(type: EventType) {
        this.type = type
    }

    /** The record's time; the epoch when it has none. */
    fun time(): DateTime = timestamp ?: DateTime(0L, DateTimeZone.UTC)

    fun setTimestamp(time: DateTime?) {
        timestamp = time
    }

    fun setSequence(sequence: Int) {
        index = sequence
    }

    fun setDistanceMiles(miles: Float) {
        odometer = miles
    }

    fun setLocation(location: String?) {
        coordinates = location
    }

    override fun toString(): String =
        "CachedRecord(index=$index, type=$type, time=$timestamp, odometer=$odometer, engineHours=$engineHours, coordinates=$coordinates)"

    companion object {
        const val INVALID_INDEX = -500
    }
}
