/*
 * Feeds byte notifications to WirelessLinkConnection as GATT characteristic changes. It checks the
 * values the connection derives in uiState, TelemetryState, TelemetryValueHolder, the hub's
 * GeoDefaults and ConfigStore. notify reuses one characteristic per UUID on a shared primary
 * service, creating it on first use, so a later check reads the same object the connection may
 * write back to. The first test starts DevicesService so the connection binds to a Robolectric
 * BluetoothGatt, then plays VIN, connection, engine, odometer, history and config notifications in
 * that order. The other tests build a connection directly and play packets with no GATT object.
 */
package wireless.link

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import app.telemetry.waitFor
import app.telemetry2.TelemetryValueHolder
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
import jbus.ConfigStore
import org.junit.Assert.assertArrayEquals
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import records.EventType
import status.ConfigFlag
import telemetry.EngineState
import telemetry.TelemetryState
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class WirelessLinkTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @After
    fun stopTrigger() = app.telematicsFeed.stop() // its timers outlive the test otherwise
    private val addr = "00:11:22:33:44:66"
    /**
     * One primary JBus service holds every characteristic that notify creates in a test.
     */
    private val service = BluetoothGattService(GattUuids.JBus.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private var gatt: BluetoothGatt? = null

    /** Little-endian bytes of [v] in [n] bytes. */
    private fun le(v: Long, n: Int) = (0 until n).map { ((v shr (8 * it)) and 0xff).toInt() }

    /** Plays one notification of [uuid] with [bytes] on [to]. */
    private fun notify(to: WirelessLinkConnection, uuid: UUID, bytes: List<Int>) {
        val c = service.getCharacteristic(uuid)
            ?: BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE, 0).also { service.addCharacteristic(it) }
        c.value = bytes.map { it.toByte() }.toByteArray()
        // gatt stays null in the tests that never connect.
        to.onCharacteristicChanged(gatt, c)
    }

    @Before
    fun reset() {
        TelemetryValueHolder.resetAll()
        // The config state, flavor and device settings are shared, so they are set again before
        // each test.
        ConfigStore.configState = 0
        FirmwareStore.provider.setFlavor(BuildFlavor.WirelessLink)
        DeviceSettings.setDevice("wl-1", addr)
        DeviceSettings.setAutoDetect(false)
    }

    @Test
    fun `played notifications through DevicesService`() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        Robolectric.buildService(DevicesService::class.java).create().startCommand(0, 1)
        val wl = app.wirelessLink
        val device = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(addr)
        // The service opened a GATT connection to the set address; the last one the shadow
        // recorded is used for later writes and reads.
        gatt = shadowOf(device).bluetoothGatts.last()
        // The VIN arrives before the connection and ends in an asterisk, which is gone from the
        // VIN shown later.
        notify(wl, GattUuids.JBus.VIN, "1FUJGLDR5CLBP8834*".map { it.code })
        shadowOf(gatt).addDiscoverableService(service)
        // Reporting connected with the service discoverable leads to the hub state Connected with
        // an empty version.
        wl.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        waitFor("hub connected") { GeoDefaults.locationState == ConnectionState.Connected(BuildFlavor.WirelessLink, "") }

        // Nine bytes with both multi-byte fields nonzero read as engine on.
        val rpmSpeed = listOf(0, 0) + le(10000, 2) + listOf(0, 0, 0) + le(3200, 2)
        notify(wl, GattUuids.JBus.RPM_SPEED, rpmSpeed)
        assertEquals(EngineState.PowerOn, wl.uiState.value.engineState)
        // Waits over a second so that at least one second of driving time builds up before the
        // all-zero packet turns the engine off.
        Thread.sleep(1100)
        notify(wl, GattUuids.JBus.RPM_SPEED, List(9) { 0 })
        assertEquals(EngineState.PowerOff, wl.uiState.value.engineState)
        assertTrue(TelemetryValueHolder.drivingSeconds >= 1)

        // The two four-byte fields give odometer and engine hours; the expected 1.0347 hours is
        // 3725 / 3600.
        notify(wl, GattUuids.JBus.ODOMETER_BUS, le(1_000_000, 4) + listOf(0, 1) + le(3725, 4))
        assertEquals(3106.856, TelemetryState.odometer, 1e-3)
        waitFor("hub odometer") { Math.abs(GeoDefaults.odometer - 3106.856) < 1e-3 && Math.abs(GeoDefaults.engineHours - 1.0347) < 1e-3 }
        assertEquals("1FUJGLDR5CLBP8834", wl.uiState.value.vin)

        // One history entry with index 12, a timestamp in seconds, and odometer and engine-hour
        // fields; 7200 reads as 2 hours, and the timestamp comes back in milliseconds.
        val history = listOf(0x81) + le(12, 2) + listOf(3) + le(1_700_000_000, 4) + le(321_869, 4) + le(7200, 4) + List(8) { 0 }
        notify(wl, GattUuids.JBus.HISTORY, history)
        // A one-byte zero packet ends the history; after it, the single record is published as
        // ConnectionInfo.Records and sent to the worker.
        notify(wl, GattUuids.JBus.HISTORY, listOf(0))
        val record = (wl.connectionInfo.value as ConnectionInfo.Records).records.single()
        assertEquals(listOf(12, 1000f, 2f), listOf(record.index, record.odometer, record.engineHours))
        assertEquals(EventType.StartDriving, record.eventType())
        assertEquals(1_700_000_000_000L, record.time().millis)
        waitFor("records to the worker") { WorkManager.getInstance(app).getWorkInfosByTag(UnidentifiedDrivingRecordsWorker::class.java.name).get().isNotEmpty() }

        // The first config value becomes the stored copy.
        notify(wl, GattUuids.Config.CONFIG, listOf(1, 2, 3))
        notify(wl, GattUuids.Config.CONFIG, listOf(9, 2, 3))
        // The stored copy was written back over the adapter's changed value.
        assertArrayEquals(byteArrayOf(1, 2, 3), service.getCharacteristic(GattUuids.Config.CONFIG).value)
        assertArrayEquals(byteArrayOf(1, 2, 3), shadowOf(gatt).latestWrittenBytes)
    }

    @Test
    fun `engine, fuel and diagnostics packets fill the holder`() {
        val wl = WirelessLinkConnection(app)
        // Engine data packet with two-byte and one-byte fields and an all-0xff tail; the expected
        // -1 for transmission oil temperature shows a field with no value.
        notify(wl, GattUuids.JBus.ENGINE_DATA, le(280, 2) + listOf(0, 140, 250) + le(373 * 32, 2) + listOf(255, 255, 255, 255))
        // Oil pressure comes from byte 15 of a 36-byte packet; doubling that byte from 100 to 200
        // doubles the reading from 58.02 to 116.04.
        val oil = MutableList(36) { 0 }.apply { this[15] = 100; this[35] = 0x09 }
        notify(wl, GattUuids.JBus.ENGINE_OIL_PRESSURE, oil)
        with(TelemetryValueHolder) {
            assertEquals(listOf(14f, 212f, 100f, 212f, -1f), listOf(batteryVoltage, engineCoolantTemp, engineCoolantLevel, engineOilTemp, transmissionOilTemp))
            assertEquals(58.02f, engineOilPressure, 1e-4f)
            oil[15] = 200
            notify(wl, GattUuids.JBus.ENGINE_OIL_PRESSURE, oil)
            assertEquals(116.04f, engineOilPressure, 1e-4f)
        }
        assertEquals("[from storage]" to "[from bus]", TelemetryState.odometerText to TelemetryState.engineHoursText)

        // Fuel packet: a four-byte fuel-used field, two tank bytes, a two-byte 0xffff field, then
        // the source address and bus.
        fun fuel(mills: Long, sa: Int, bus: Int) = le(mills, 4) + listOf(200, 150) + le(0xffff, 2) + listOf(sa, bus)
        notify(wl, GattUuids.JBus.FUEL_DATA, fuel(1_000_000, 5, 1))
        // From source address 5 no bus is taken; from source 0 bus 1 is locked, and the later
        // packet from source 128 on bus 0 does not change it.
        assertEquals(-1, TelemetryValueHolder.lastFuelBusValue)
        notify(wl, GattUuids.JBus.FUEL_DATA, fuel(1_000_000, 0, 1))
        notify(wl, GattUuids.JBus.FUEL_DATA, fuel(2_000_000, 128, 0))
        assertEquals(1, TelemetryValueHolder.lastFuelBusValue)
        assertEquals(listOf(264f, 70f), listOf(TelemetryValueHolder.fuelUsed, TelemetryValueHolder.fuelLevel))

        // Three five-byte entries go in; the result lists two codes joined by '#', each one its
        // fields followed by '@' and Active or NotActive.
        val diagnostics = le(0x800064, 3) + listOf(3, 0) + le(200, 3) + listOf(0x24, 128) + le(300, 3) + listOf(0x60, 1)
        notify(wl, GattUuids.JBus.DIAGNOSTICS, diagnostics)
        assertEquals("SPN=100, FMI=3, CA=0@Active#PID=200, FMI=4, MID=128@NotActive", TelemetryValueHolder.dtcCodes)

        // All-0xff speed and rpm read as not available: rpm is -1 and the engine state is Na
        // rather than off.
        notify(wl, GattUuids.JBus.RPM_SPEED, List(9) { 0xff })
        assertEquals(-1, TelemetryState.rpm)
        assertEquals(EngineState.Na, wl.uiState.value.engineState)
    }

    @Test
    fun `a config differing from the stored copy is restored`() {
        val wl = WirelessLinkConnection(app)
        // The same value twice is accepted as matching and gives ConfigOkFlag; a differing value
        // switches to RestoringConfigFlag, while ConfigStore keeps the first value.
        notify(wl, GattUuids.Config.CONFIG, listOf(1, 2, 3, 4))
        notify(wl, GattUuids.Config.CONFIG, listOf(1, 2, 3, 4))
        assertEquals(ConfigFlag.ConfigOkFlag, wl.configFlag)
        notify(wl, GattUuids.Config.CONFIG, listOf(9, 2, 3, 4))
        assertEquals(ConfigFlag.RestoringConfigFlag, wl.configFlag)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), ConfigStore.currentValue())
    }
}
