package records

import app.telemetry2.toMilesIfPositive
import com.iosix.eldblelib.EldCachedDataRecord
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import java.util.Date

/** Time conversions between the adapters and the app. */
object EldTime {
    /** Adapter time in seconds since the epoch, as a UTC DateTime. */
    @JvmStatic
    fun fromSeconds(seconds: Int): DateTime = DateTime(seconds.toLong() * 1000L, DateTimeZone.UTC)

    /** The value IOSiX's EldManager.SetTime takes. */
    @JvmStatic
    fun fromMillis(millis: Long): Date = Date(millis)

    /**
     * An IOSiX cached record as a CachedRecord (odometer km to miles). A record without event time
     * could not be filled by the adapter and gets [CachedRecord.INVALID_INDEX].
     */
    @JvmStatic
    fun toCachedRecord(record: EldCachedDataRecord): CachedRecord = CachedRecord().apply {
        val time = record.eventTime
        setSequence(if (time == null) CachedRecord.INVALID_INDEX else record.getSeqNum())
        setEventType(EventType.fromCode(record.eventCode))
        setTimestamp(time?.let { DateTime(it.time, DateTimeZone.UTC) })
        odometer = toMilesIfPositive(record.odometer).toFloat()
        engineHours = record.engineHours.toFloat()
        setLocation(GeoUtils.fromCoordinates(record.latitude, record.longitude))
    }
}
