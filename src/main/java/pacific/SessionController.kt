package pacific

import com.pt.sdk.EventKind
import com.pt.sdk.TelemetryEvent
import com.pt.sdk.TrackerManager
import com.pt.sdk.request.RetrieveStoredEvents
import com.pt.sdk.response.GetStoredEventsCountResponse
import com.pt.sdk.response.outbound.AckEvent
import connection.ConnectionInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import records.CachedRecord
import records.EventType
import records.GeoUtils
import app.telemetry2.toMilesIfPositive

/**
 * One tracker session's stored events: a positive count starts their retrieval, each stored event
 * is acknowledged and kept (Progress in percent), and when the count is reached they are published
 * as Records. reset() drops a retrieval in progress and goes back to Idle.
 */
class SessionController(private val trackerManager: TrackerManager) {
    private val info = MutableStateFlow<ConnectionInfo>(ConnectionInfo.Idle)
    private val records = mutableListOf<CachedRecord>()
    private var expected = 0

    val connectionInfo: StateFlow<ConnectionInfo> = info.asStateFlow()

    @Synchronized
    fun onStoredEventsCount(response: GetStoredEventsCountResponse?) {
        val count = response?.mCount ?: 0
        // A retrieval already running is not restarted.
        if (count <= 0 || expected > 0) return
        expected = count
        records.clear()
        info.value = ConnectionInfo.Progress(0)
        trackerManager.sendRequest(RetrieveStoredEvents(), null, null)
    }

    /** Events arriving while no retrieval runs, and null events, are ignored. */
    @Synchronized
    fun onStoredTelemetryEvent(event: TelemetryEvent?) {
        if (event == null || expected == 0) return
        records += event.toCachedRecord()
        trackerManager.sendResponse(AckEvent(0, event.mSeq.toString(), event.mDateTime.toDateString()), null, null)
        if (records.size < expected) {
            info.value = ConnectionInfo.Progress(records.size * 100 / expected)
        } else {
            info.value = ConnectionInfo.Records(records.toList())
            records.clear()
            expected = 0
        }
    }

    @Synchronized
    fun reset() {
        records.clear()
        expected = 0
        info.value = ConnectionInfo.Idle
    }

    private fun TelemetryEvent.toCachedRecord() = CachedRecord().apply {
        setSequence(mSeq)
        setEventType(
            when (mEvent) {
                EventKind.ENGINE_ON -> EventType.StartEngine
                EventKind.ENGINE_OFF -> EventType.StopEngine
                EventKind.TRIP_START -> EventType.StartDriving
                EventKind.TRIP_STOP -> EventType.StopDriving
                EventKind.PERIODIC -> EventType.Unknown
            }
        )
        setTimestamp(DateTime(mDateTime.millis, DateTimeZone.UTC))
        setDistanceMiles(toMilesIfPositive(mOdometer).toFloat())
        engineHours = mEngineHours.toFloat()
        setLocation(GeoUtils.fromCoordinates(mGeoloc.mLatitude, mGeoloc.mLongitude))
    }
}
