/*
 * Exercises the telematics pipeline against a local BackOfficeServer with driver 101 and vehicle
 * 501 selected. The first test feeds engine states into the application's telematicsFeed and waits
 * in real time for the EngineOn and EngineOff uploads. A second trigger with its own scheduler
 * checks that a PowerOff right after PowerOn produces nothing. Other tests use the repository
 * directly: refused uploads, unparseable times, and rows stored during an upload. The rest cover
 * fuel validity, alert latching through the private evaluateAlerts, and DTC parsing. Shared
 * singletons, EngineActivityTracker and TelemetryValueHolder, are reset before each test.
 */
package app.telematics

import app.eld.EldDeviceData
import app.telemetry2.EngineActivityTracker
import app.telemetry2.TelemetryEntity
import app.telemetry2.TelemetryTrigger
import app.telemetry2.TelemetryValueHolder
import backoffice.BackOfficeServer
import com.ut.eld.App
import com.ut.eld.shared.Pref
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import telemetry.EngineState
import telemetry.MotionState
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TelematicsTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val server = BackOfficeServer()
    /**
     * The getter fetches the DAO from the application database on every use.
     */
    private val dao get() = app.database.telematicsDao()

    @Before
    fun setUp() {
        server.startForApp()
        Pref.saveSessionId(server.openSession("101"))
        app.sessionDataUseCase.setDriverId(101)
        Pref.setSelectedVehicleId("501")
        EngineActivityTracker.stop() // an earlier test's drive may still be timed
        TelemetryValueHolder.resetAll()
    }

    @After
    fun tearDown() {
        app.telematicsFeed.stop()
        server.stop()
    }

    /**
     * A device snapshot at 80 speed, 1200 rpm, 1000 odometer and 10 engine hours, in motion, with
     * only the engine state varying.
     */
    private fun data(state: EngineState) =
        EldDeviceData(80.0, 1200.0, 1000.0, 10.0, "", null, state, MotionState.InMotion, System.currentTimeMillis())

    /**
     * Rows for driver 101 and vehicle 501, read blocking.
     */
    private fun rows() = runBlocking { dao.findByDriverIdAndVehicleId(101, 501) }

    /**
     * Polls every 100 ms until the condition holds or the time runs out, then asserts it once
     * more.
     */
    private fun waitFor(seconds: Int, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(100)
        assertTrue(condition())
    }

    /** A trigger of its own, joined as the app joins its trigger, whose records' reasons land in [pushed]. */
    private fun trigger(pushed: MutableList<String?>) = TelemetryTrigger(app).also {
        TelematicsFeed(it, object : TelematicsScheduler {
            // Each enqueued item's reason is recorded; triggerSync does nothing.
            override fun enqueueItems(vararg items: TelemetryEntity) { items.forEach { item -> pushed += item.reason } }
            override fun triggerSync(reason: String) {}
        })
    }

    @Test
    fun `PowerOn gives EngineOn 30 s later and PowerOff EngineOff, both uploaded and the rows cleared`() {
        val offWithinWait = CopyOnWriteArrayList<String?>()
        val stray = trigger(offWithinWait)
        stray.onVehicleEngineState(EngineState.PowerOn)
        // PowerOff follows PowerOn at once; the final assertion expects this trigger to have
        // enqueued nothing.
        stray.onVehicleEngineState(EngineState.PowerOff)
        // 100 is the fuel baseline, so the EngineOn record reports 0 used.
        TelemetryValueHolder.fuelUsed = 100f
        app.telematicsFeed.onDeviceData(data(EngineState.PowerOn))
        Thread.sleep(25_000)
        assertTrue(server.telematics.isEmpty())
        // Nothing is uploaded in the first 25 s; the EngineOn record arrives by about 35 s,
        // matching the 30 s delay.
        waitFor(10) { server.telematics.size == 1 }

        // 102.5 minus the 100 baseline is the 2.5 that EngineOff must report.
        TelemetryValueHolder.fuelUsed = 102.5f
        app.telematicsFeed.onDeviceData(data(EngineState.PowerOn))
        // About 2 s pass before PowerOff, hence drivingSeconds between 1 and 3.
        Thread.sleep(2_000)
        app.telematicsFeed.onDeviceData(data(EngineState.PowerOff))
        waitFor(10) { server.telematics.size == 2 }

        val (on, off) = server.telematics
        assertEquals("EngineOn", on["reason"].asString)
        assertEquals("101", on["driverId"].asString)
        assertEquals(0f, on["fuelUsed"].asFloat)
        assertTrue(on["drivingSeconds"].asInt in 29..31)
        assertEquals("EngineOff", off["reason"].asString)
        assertEquals(2.5f, off["fuelUsed"].asFloat)
        assertTrue(off["drivingSeconds"].asInt in 1..3)
        assertEquals(0, off["idlingSeconds"].asInt)
        // Uploaded rows are deleted from the database.
        waitFor(5) { rows().isEmpty() }
        assertEquals(emptyList<String?>(), offWithinWait)
        stray.destroy()
    }

    @Test
    fun `a refused upload keeps the rows and items with bad times are not stored`() = runBlocking {
        // The server refuses the telematics endpoint, so the upload fails.
        server.refused += "api/telematics"
        val good = TelemetryEntity(recordTime = "2024-05-01T10:00:00.000Z", reason = "Alert")
        // Only the first item has a parseable time, so exactly one row is stored.
        app.telematicsRepository.storeItems(arrayOf(good, good.copy(recordTime = "not a time"), good.copy(recordTime = null)))
        app.telematicsRepository.syncByReason("test")
        assertEquals(1, rows().size)
        // The single stored row leads to a single POST attempt.
        assertEquals(listOf("POST api/telematics"), server.requests.filter { it.contains("telematics") })
    }

    @Test
    fun `rows stored while an upload is in flight stay for the next sync`() = runBlocking {
        val item = TelemetryEntity(recordTime = "2024-05-01T10:00:00.000Z", reason = "Alert")
        lateinit var repository: TelematicsRepositoryImpl
        // This remote stores one more item while its upload is running, before returning.
        val remote = object : TelematicsRemoteSource {
            override fun uploadItems(timeUtcNow: String, items: List<TelematicsDbEntity>) =
                RemoteTelematicsDataSource().uploadItems(timeUtcNow, items).also { runBlocking { repository.storeItems(arrayOf(item)) } }
        }
        repository = TelematicsRepositoryImpl(app.sessionDataUseCase, dao, remote, app.timeUseCase)
        repository.storeItems(arrayOf(item))
        repository.syncByReason("test")
        assertEquals(1, server.telematics.size)
        // The row stored during the upload survives the sync that sent the earlier one.
        assertEquals(1, rows().size)
    }

    @Test
    fun `fuel delta is valid only when both counters are positive and the counter rose`() {
        // Sets the current and previous counters on the shared holder and asks whether the delta
        // is valid.
        fun valid(used: Float, prev: Float) = TelemetryValueHolder.run { fuelUsed = used; fuelUsedPrev = prev; isFuelValid() }
        assertTrue(valid(120.5f, 118f))
        // A zero previous counter makes the delta invalid, as does a counter that stayed level or
        // fell below.
        assertFalse(valid(120.5f, 0f))
        assertFalse(valid(118f, 118f))
        assertFalse(valid(110f, 118f))
    }

    @Test
    fun `an alert latches until the flags are reset`() {
        // evaluateAlerts is private, so reflection calls it.
        val evaluate = TelemetryTrigger::class.java.getDeclaredMethod("evaluateAlerts").apply { isAccessible = true }
        val trigger = TelemetryTrigger(app)
        TelemetryValueHolder.batteryVoltage = 11.0f
        // 11.0 V raises the battery alert once; the next evaluation reports no alert until
        // resetAlertFlags clears the latch.
        assertEquals(true to "BatteryVoltageAlertTriggered", evaluate.invoke(trigger))
        assertEquals(false to "NoAlertReason", evaluate.invoke(trigger))
        TelemetryValueHolder.resetAlertFlags()
        assertEquals(true to "BatteryVoltageAlertTriggered", evaluate.invoke(trigger))
    }

    @Test
    fun `DTC codes are value@status entries separated by #`() {
        // Only dtcCodes matters here; "A1@1#B2#C3@0" has three entries, and B2 has no status.
        val entity = TelematicsDbEntity(
            recordTime = 1, driverId = 1, vehicleId = 1, reason = "", coordinates = "", dtcCodes = "A1@1#B2#C3@0",
            drivingSeconds = 0, idlingSeconds = 0, fuelUsed = null, fuelEconomyMiles = null, fuelEconomyGallons = null,
            fuelLevel = null, batteryVoltage = null, engineCoolantTemp = null, engineCoolantLevel = null,
            engineOilTemp = null, engineOilPressure = null, transOilTemp = null,
        )
        // B2 is dropped for lacking an @, and a null string parses to no entries.
        assertEquals(listOf("A1" to "1", "C3" to "0"), entity.parseDtcCodes().map { it.value to it.status })
        assertEquals(0, entity.copy(dtcCodes = null).parseDtcCodes().size)
    }
}
