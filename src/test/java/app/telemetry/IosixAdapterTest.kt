/*
 * Drives the IOSiX adapter end to end by playing records into app.eldManager and reading the
 * results from the app.iosix flows, TelemetryValueHolder, GeoDefaults and the back-office server.
 * For record reads, the test stores cached records on the device, broadcasts the buffer, and waits
 * until the device holds none and connectionInfo is Records. Firmware tests feed status strings to
 * the device's update callback and advance the main Looper's clock to reach timeouts. Parser and
 * DTC tests call EldRecordParser and DtcProcessor directly.
 */
package app.telemetry

import android.os.Looper
import app.telemetry2.TelemetryValueHolder
import backoffice.BackOfficeServer
import com.iosix.eldblelib.EldBroadcastTypes.*
import com.iosix.eldblelib.EldBufferRecord
import com.iosix.eldblelib.EldCachedDataRecord
import com.iosix.eldblelib.EldDataRecord
import com.iosix.eldblelib.EldEngineRecord
import com.iosix.eldblelib.EldRawDiagnosticRecord
import com.iosix.eldblelib.EldTransmissionRecord
import com.ut.eld.App
import com.ut.eld.services.DevicesService
import connection.ConnectionInfo
import connection.ConnectionState
import core.BuildFlavor
import core.FirmwareStore
import firmware.FirmwareState
import geo.GeoDefaults
import model.DiagnosticStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

/**
 * Polls every 10 ms for up to 5 s of wall time and idles the main Looper between checks so posted
 * work can run. On timeout, check throws IllegalStateException naming what. Other test files
 * import this function.
 */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class IosixAdapterTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @After
    fun stopTrigger() = app.telematicsFeed.stop() // its timers outlive the test otherwise
    private val device get() = app.eldManager
    private val iosix get() = app.iosix

    /**
     * Each record's date is offset by seq milliseconds, so no two records share a date. valid =
     * false gives a null date, which is the record that breaks a read.
     */
    private fun cached(seq: Int, valid: Boolean = true) =
        EldCachedDataRecord(seq, 3, if (valid) Date(1_700_000_000_000L + seq) else null, 1609.344, 50.0, 41.5, -87.5)

    /**
     * Requires both conditions at once, so a Records value published while the device still holds
     * records is not taken as the result.
     */
    private fun readResult(): List<Int> {
        waitFor("records") { device.storedCount() == 0 && iosix.connectionInfo.value is ConnectionInfo.Records }
        return (iosix.connectionInfo.value as ConnectionInfo.Records).records.map { it.index }
    }

    @Test
    fun `a played drive reaches stats, gauges, DTCs, stored records and commands`() {
        val server = BackOfficeServer().startForApp()
        FirmwareStore.provider.setFlavor(BuildFlavor.IOSiX)
        // The holder is shared across tests, and the exact-value asserts below need it cleared.
        TelemetryValueHolder.resetAll()
        Robolectric.buildService(DevicesService::class.java).create().startCommand(0, 1)
        waitFor("connected") { iosix.stateFlow.value == ConnectionState.Connected(BuildFlavor.IOSiX, "360") }

        device.play(EldDataRecord().apply {
            speed = 100.0; rpm = 1500.0; odometer = 1000.0; engineHours = 50.04; voltage = 13.5
            latitude = 41.5; longitude = -87.5
        }, ELD_DATA_RECORD)
        device.play(EldEngineRecord().apply { engineCoolantTemp_c = 100.0; oilPressure_kpa = 300.0 }, ELD_ENGINE_RECORD)
        device.play(EldRawDiagnosticRecord("IOSIX-0001,1,0,a,b,0C01F2A3"), ELD_RAW_DIAGNOSTIC_RECORD)

        // The expected values are unit conversions. 100 km/h is 62.1 mph, 1000 km is 621.37 mi,
        // 100 °C is 212 °F and 300 kPa is about 43.511 psi. Engine hours 50.04 reads as 50.0.
        val stats = iosix.uiState.value
        assertEquals(62.1, stats.speed, 0.0)
        assertEquals(621.37, stats.odometer, 0.0)
        assertEquals(50.0, stats.engineHours, 0.0)
        assertEquals(telemetry.EngineState.PowerOn, stats.engineState)
        assertEquals(212f, TelemetryValueHolder.engineCoolantTemp)
        assertEquals(43.51131f, TelemetryValueHolder.engineOilPressure, 1e-4f)
        assertEquals(13.5f, TelemetryValueHolder.batteryVoltage)
        // The raw string's second field 1 gives Active. The code 0C01F2A3 reads as CA 0x0C = 12,
        // FMI 0x01 = 1 and SPN 0xF2A3 = 62115.
        assertEquals("SPN=62115, FMI=1, CA=12@Active#", TelemetryValueHolder.dtcCodes)
        waitFor("DTC post") { server.dtcPosts.isNotEmpty() }
        assertEquals("IOSIX-0001" to "IOSIX-0001,1,0,a,b,0C01F2A3", server.dtcPosts[0])
        // The server is stopped only after the DTC post has been seen.
        server.stop()
        waitFor("GeoDefaults") { GeoDefaults.odometer == 621.37 && GeoDefaults.latitude == 41.5 }

        device.store(cached(10), cached(11), cached(12))
        device.broadcastBuffer()
        assertEquals(listOf(10, 11, 12), readResult())
        // Each index gets its own request and a single-record delete, for example RequestRecord 11
        // and DeleteRecord 11-11.
        assertTrue(device.commands.containsAll(listOf("RequestRecord 11", "DeleteRecord 11-11", "SetTime")))

        assertTrue(iosix.setOdometer(120000).getOrThrow())
        waitFor("odometer") { device.odometer == 120000 }
    }

    @Test
    fun `RecordReader - a -500 record drops the read, the next buffer starts a new one`() {
        iosix.connect()
        // Record 6 has no date. The expected result [7] shows that record 5, read before it, is
        // dropped too.
        device.store(cached(5), cached(6, valid = false), cached(7))
        device.broadcastBuffer()
        assertEquals(listOf(7), readResult())
    }

    @Test
    fun `RecordReader - progress counts the records read against the whole buffer`() {
        iosix.connect()
        // A buffer from 1 to 5 holds five records, so one record read gives 1 / 5 = 20 %.
        device.play(EldBufferRecord(1, 5, 1000), ELD_BUFFER_RECORD)
        waitFor("request") { device.commands.contains("RequestRecord 1") }
        device.play(cached(1), ELD_CACHED_RECORD)
        assertEquals(ConnectionInfo.Progress(20), iosix.connectionInfo.value)
    }

    @Test
    fun `RecordReader - no answer within 20 s publishes an empty read`() {
        iosix.connect()
        device.play(EldBufferRecord(3, 3, 1000), ELD_BUFFER_RECORD)
        waitFor("request") { device.commands.contains("RequestRecord 3") }
        assertEquals(ConnectionInfo.Progress(0), iosix.connectionInfo.value)
        // Advances the Looper clock by 20 s, which fires the reader's timeout without any real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        waitFor("timeout") { iosix.connectionInfo.value == ConnectionInfo.Records(emptyList()) }
    }

    @Test
    fun `FirmwareUpdater follows the status strings and times out`() {
        iosix.connect()
        device.updateStatuses = emptyArray()
        val state = iosix.firmwareState
        fun say(s: String) = device.updateCallback.onUpdateNotification(s)

        iosix.rollFirmwareTo(361)
        assertEquals("361", device.updateVersion)
        // The initiating status gives the total byte count of 600, so 150 uploaded bytes is 150 /
        // 600 = 25 %.
        say("Status: Initiating firmware update 600"); assertEquals(FirmwareState.Starting, state.value)
        say("Status: Bytes Uploaded: 150"); assertEquals(FirmwareState.Uploading(25), state.value)
        say("Status: Already on latest release")
        assertEquals(FirmwareState.Error("Status: Already on latest release"), state.value)

        iosix.rollFirmwareTo(360)
        // Update failed after 99 of 100 bytes is expected to end as Done. With no progress, or
        // after a packet failure, the result is Error instead.
        say("Status: Initiating firmware update 100"); say("Status: Bytes Uploaded: 99")
        say("Status: Update failed"); assertEquals(FirmwareState.Done, state.value)

        iosix.rollFirmwareTo(360)
        say("Status: Update failed"); assertTrue(state.value is FirmwareState.Error)

        iosix.rollFirmwareTo(360)
        say("Status: Bytes Uploaded: 10"); say("Status: Update packet failed to send")
        assertTrue(state.value is FirmwareState.Error)

        iosix.rollFirmwareTo(361)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals(FirmwareState.TimedOut, state.value)

        iosix.rollFirmwareTo(361)
        // Disconnecting before the minute passes ends in Idle rather than TimedOut.
        iosix.disconnect()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals(FirmwareState.Idle, state.value)
    }

    @Test
    fun `EldRecordParser keeps readings within bounds`() {
        TelemetryValueHolder.resetAll()
        val parser = EldRecordParser()
        // Out-of-range readings are stored as -1. In-range readings are converted, so 100 °C
        // becomes 212 °F. dispatch returns false for a record whose type does not match the
        // broadcast type, or for null.
        parser.dispatch(EldEngineRecord().apply { engineCoolantTemp_c = 850.0; engineOilTemp_c = 3.01380864E08 }, ELD_ENGINE_RECORD)
        assertEquals(-1f, TelemetryValueHolder.engineCoolantTemp)
        assertEquals(-1f, TelemetryValueHolder.engineOilTemp)
        assertTrue(parser.dispatch(EldTransmissionRecord().apply { transmissionOilTemp_c = 650.0 }, ELD_TRANSMISSION_RECORD))
        assertEquals(-1f, TelemetryValueHolder.transmissionOilTemp)
        parser.dispatch(EldTransmissionRecord().apply { transmissionOilTemp_c = 100.0 }, ELD_TRANSMISSION_RECORD)
        assertEquals(212f, TelemetryValueHolder.transmissionOilTemp)
        assertFalse(parser.dispatch(EldTransmissionRecord(), ELD_ENGINE_RECORD))
        assertFalse(parser.dispatch(null, ELD_ENGINE_RECORD))
    }

    @Test
    fun `DtcProcessor parses triples and the status field`() {
        val p = DtcProcessor()
        // After three leading fields the rest is read as triples. The repeated code appears only
        // once and the trailing single field is ignored. FF0A0001 reads as CA 255, FMI 10, SPN 1.
        // A second field of 0 gives NotActive.
        val codes = p.parseDtcList(p.splitDtcString("s,0,x,a,b,0C01F2A3,c,d,0C01F2A3,e,f,FF0A0001,tail"))
        assertEquals(listOf("SPN=62115, FMI=1, CA=12", "SPN=1, FMI=10, CA=255"), codes.map { it.code })
        assertEquals(DiagnosticStatus.NotActive, codes[0].status)
        assertEquals(emptyList<String>(), p.splitDtcString("s,1,x"))
        assertEquals("", p.serializeDtcs(emptyList()))
    }
}
