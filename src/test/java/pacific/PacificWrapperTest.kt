/*
 * Plays a PacificTrack tracker session against PacificWrapper by calling the callbacks and
 * observer the wrapper registered on TrackerManager, which keeps the requests and responses sent
 * to it. The main test starts DevicesService so the wrapper connects, then follows a session in
 * order: tracker info, dashboard values, a live event, stored events handed to the
 * unidentified-driving worker, and disconnect. The other two tests get a TrackerManager through
 * tracker() and check how dashboard updates lock a fuel bus and which held values they keep. reset
 * clears the shared holder before each test, and stopTrigger stops the telematics feed after it.
 */
package pacific

import app.telemetry.waitFor
import app.telemetry2.TelemetryValueHolder
import com.pt.sdk.BaseResponse
import com.pt.sdk.EventDateTime
import com.pt.sdk.EventKind
import com.pt.sdk.Geoloc
import com.pt.sdk.TelemetryEvent
import com.pt.sdk.TrackerManager
import com.pt.sdk.request.GetTrackerInfo
import com.pt.sdk.request.RetrieveStoredEvents
import com.pt.sdk.request.inbound.StoredTelemetryEventRequest
import com.pt.sdk.request.inbound.TelemetryEventRequest
import com.pt.sdk.response.GetStoredEventsCountResponse
import com.pt.sdk.response.GetTrackerInfoResponse
import com.pt.sdk.response.outbound.AckEvent
import com.pt.ws.TrackerInfo
import com.ut.eld.App
import com.ut.eld.services.DevicesService
import com.ut.eld.workers.UnidentifiedDrivingRecordsWorker
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import connection.ConnectionInfo
import connection.ConnectionState
import core.BuildFlavor
import core.DeviceSettings
import core.FirmwareStore
import geo.GeoDefaults
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import records.EventType
import telemetry.EngineState

@RunWith(RobolectricTestRunner::class)
class PacificWrapperTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @After
    fun stopTrigger() = app.telematicsFeed.stop() // its timers outlive the test otherwise
    private val addr = "00:11:22:33:44:55"

    /**
     * Builds a telemetry event whose time is seq minutes after a fixed base, with the given kind,
     * speed in km/h and rpm; the fixed odometer and coordinates reappear in the assertions.
     */
    private fun event(seq: Int, kind: EventKind = EventKind.PERIODIC, kmh: Double = 100.0, rpm: Int = 1200) =
        TelemetryEvent(seq, EventDateTime(1_700_000_000_000L + seq * 60_000L), kind, kmh, rpm, 1000.0, 50.04, Geoloc(41.5, -87.5, 9, 0.8))

    /** Plays a virtual-dashboard update: [set] fills the snapshot, [params] are the supported ids. */
    private fun TrackerManager.dashboard(vararg params: Int, set: com.pt.sdk.VirtualDashboard.Snapshot.() -> Unit) {
        virtualDashboard.snapshot = com.pt.sdk.VirtualDashboard.Snapshot().apply(set)
        // The snapshot is set on the tracker's virtual dashboard before the callback fires, so the
        // wrapper reads the new values when it handles the update.
        registeredCallbacks!!.onVirtualDashboardUpdated(addr, params.toMutableList())
    }

    @Before
    fun reset() = TelemetryValueHolder.resetAll()

    @Test
    fun `a played tracker session through DevicesService`() {
        FirmwareStore.provider.setFlavor(BuildFlavor.PacificTrack)
        // The first start command runs with an address that is not valid, so it leaves no
        // connected device.
        DeviceSettings.setDevice("pt-1", "not an address")
        // Cleared so the wait below sees only a manager created by this test.
        TrackerManager.last = null
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val service = Robolectric.buildService(DevicesService::class.java).create().startCommand(0, 1)
        DeviceSettings.setDevice("pt-1", addr) // a start command after a failed connect tries again
        service.startCommand(0, 2)
        waitFor("connect request") { TrackerManager.last?.device != null }
        val tm = TrackerManager.last!!
        val observer = tm.registeredObserver!!
        val cb = tm.registeredCallbacks!!
        val w = app.pacificWrapper
        observer.e(tm.device!!)
        observer.c(tm.device!!)
        observer.a(tm.device!!)
        // After the observer calls, the first request the wrapper sends asks for tracker info.
        assertTrue(tm.sentRequests.first() is GetTrackerInfo)

        // The info response carries firmware 2.1.7 and a VIN; the version becomes part of the
        // Connected state, and the VIN appears later in uiState.
        cb.onResponse(addr, GetTrackerInfoResponse(TrackerInfo("PT30", TrackerInfo.Version("2.1.7"))).apply {
            values[BaseResponse.Key.VIN] = "1FUJGLDR5CLBP8834"
        })
        assertEquals(ConnectionState.Connected(BuildFlavor.PacificTrack, "2.1.7"), w.stateFlow.value)
        // The hub's location state follows the wrapper's state asynchronously.
        waitFor("hub state") { GeoDefaults.locationState == w.stateFlow.value }

        // Worked conversions: 100 litres used gives 26.417206 US gallons, and tanks at 40 and 60
        // percent give a level of 50. Coolant at 100 °C and oil at 90 °C give 212 °F and 194 °F,
        // while oil pressure 300 passes through unchanged.
        tm.dashboard(0, 197, 136, 145, 135, 133, 131) {
            bus = 4; totalFuelUsed = 100f; fuelLevelPercent = 40f; fuelLevel2Percent = 60f
            coolantTemperature = 100f; oilTemperature = 90f; oilPressure = 300f
        }
        assertEquals(4, TelemetryValueHolder.lastFuelBusValue)
        assertEquals(26.417206f, TelemetryValueHolder.fuelUsed, 1e-5f)
        assertEquals(50f, TelemetryValueHolder.fuelLevel)
        assertEquals(212f, TelemetryValueHolder.engineCoolantTemp)
        assertEquals(194f, TelemetryValueHolder.engineOilTemp)
        assertEquals(300f, TelemetryValueHolder.engineOilPressure)

        cb.onRequest(addr, TelemetryEventRequest(event(41)))
        // The event is acknowledged with its sequence number as text and its time in UTC.
        assertEquals(AckEvent(0, "41", "2023-11-14T22:54:20Z"), tm.sentResponses.last())
        val data = w.uiState.value
        assertEquals("1FUJGLDR5CLBP8834", data.vin)
        // 100 km/h becomes 62.1 mph and the 1000 km odometer becomes 621.37 miles, both rounded.
        assertEquals(62.1, data.speed, 0.0)
        assertEquals(621.37, data.odometer, 0.0)
        assertEquals(EngineState.PowerOn, data.engineState)
        // Coordinates are written with six decimals and no space after the comma.
        assertEquals("41.500000,-87.500000", TelemetryValueHolder.coordinates)
        waitFor("hub data") { GeoDefaults.odometer == 621.37 && GeoDefaults.latitude == 41.5 }

        // Two stored events are announced, so the wrapper asks for them and reports progress as a
        // percentage of that count.
        cb.onResponse(addr, GetStoredEventsCountResponse(2))
        assertTrue(tm.sentRequests.last() is RetrieveStoredEvents)
        cb.onRequest(addr, StoredTelemetryEventRequest(event(7, EventKind.TRIP_START)))
        // After one event of two, progress is 50.
        assertEquals(ConnectionInfo.Progress(50), w.connectionInfo.value)
        cb.onRequest(addr, StoredTelemetryEventRequest(event(8, EventKind.TRIP_STOP)))
        // The second and last event completes the batch: trip start and stop become StartDriving
        // and StopDriving records, each is acknowledged by sequence, and the records go to the
        // unidentified-driving worker.
        val records = (w.connectionInfo.value as ConnectionInfo.Records).records
        assertEquals(listOf(EventType.StartDriving, EventType.StopDriving), records.map { it.eventType() })
        assertEquals(621.37f, records[0].odometer, 1e-2f)
        assertEquals(listOf("7", "8"), tm.sentResponses.takeLast(2).map { (it as AckEvent).seq })
        waitFor("records to the worker") { WorkManager.getInstance(app).getWorkInfosByTag(UnidentifiedDrivingRecordsWorker::class.java.name).get().isNotEmpty() }

        app.pacificWrapper.disconnect()
        // Disconnecting also resets the connection info to Idle.
        assertEquals(ConnectionState.Disconnected(BuildFlavor.PacificTrack), w.stateFlow.value)
        assertEquals(ConnectionInfo.Idle, w.connectionInfo.value)
    }

    private fun tracker(): TrackerManager {
        PacificWrapper(RuntimeEnvironment.getApplication()).disconnect() // creates its tracker manager
        // Returns the manager the new wrapper registered its callbacks on, so dashboard() can play
        // updates to it.
        return TrackerManager.last!!
    }

    @Test
    fun `the first bus seen is locked and other buses leave fuel used alone`() {
        val tm = tracker()
        // The first update sets bus 2 with 10 litres, giving 2.6417205 gallons; the later update
        // on bus 4 with 500 litres changes neither value.
        tm.dashboard(0, 197) { bus = 2; totalFuelUsed = 10f }
        tm.dashboard(0, 197) { bus = 4; totalFuelUsed = 500f }
        assertEquals(2, TelemetryValueHolder.lastFuelBusValue)
        assertEquals(2.6417205f, TelemetryValueHolder.fuelUsed, 1e-5f)
    }

    @Test
    fun `unsupported parameters keep held values and a single tank level is used as is`() {
        val tm = tracker()
        // The first update lists 135, 136, 134 and 131, so coolant at 0 °C is held as 32 °F, and
        // coolant level 80 and oil pressure 300 are held too.
        tm.dashboard(135, 136, 134, 131) { coolantTemperature = 0f; fuelLevelPercent = 40f; fuelLevel2Percent = 90f; coolantLevelPercent = 80f; oilPressure = 300f }
        // This update lists only 136. The new coolant temperature is ignored and the held values
        // stay, while the single tank level of 30 is used as is. With ids 0 and 197 absent, the
        // bus stays -1 and fuel used stays 0.
        tm.dashboard(136) { coolantTemperature = 100f; fuelLevelPercent = 30f; bus = 4; totalFuelUsed = 100f }
        assertEquals(32f, TelemetryValueHolder.engineCoolantTemp)
        assertEquals(80f, TelemetryValueHolder.engineCoolantLevel)
        assertEquals(300f, TelemetryValueHolder.engineOilPressure)
        assertEquals(30f, TelemetryValueHolder.fuelLevel)
        assertEquals(-1, TelemetryValueHolder.lastFuelBusValue)
        assertEquals(0f, TelemetryValueHolder.fuelUsed)
    }
}
