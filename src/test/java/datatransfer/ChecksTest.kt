/*
 * Exercises DataTransferChecker and the timing checker against a BackOfficeServer on loopback.
 * Each result is judged by whether the matching diagnostic or malfunction event is active in the
 * event repository. setUp must start the server and open a session for driver 101 before any check
 * reaches it, and tearDown stops it after each test. The data transfer check is driven three ways:
 * through the ticker's network callback, by direct calls, and by the minute tick in runChecks.
 */
package datatransfer

import backoffice.BackOfficeServer
import com.ut.eld.App
import com.ut.eld.md.model.MdEventCode
import com.ut.eld.md.model.MdEventCode.DiagnosticCode.DataTransferData
import com.ut.eld.md.model.MdEventCode.MulfunctionCode
import events.EldEvents
import kotlinx.coroutines.runBlocking
import mdcheck.CheckResult
import connection.ConnectionState
import core.BuildFlavor
import geo.GeoDefaults
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetwork
import telemetry.EngineState
import time.TimeNowUseCaseImpl
import java.util.concurrent.TimeUnit

/** Data transfer and timing checks, and the minute tick / network callback that run them. */
@RunWith(RobolectricTestRunner::class)
class ChecksTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val server = BackOfficeServer()
    /**
     * One day in milliseconds, used to move the injected clock.
     */
    private val day = TimeUnit.DAYS.toMillis(1)

    @Before
    fun setUp() {
        server.startForApp()
        app.sessionDataUseCase.setSessionId(server.openSession("101"))
        app.sessionDataUseCase.setDriverId(101)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * True while an event with the given code is active in the EldEvents category.
     */
    private fun active(code: MdEventCode) = runBlocking { app.eldEventsRepository.hasActiveEvent(EldEvents.EventCategory, code) }

    /**
     * Polls every 20 ms for up to 10 s and then asserts, so a condition reached asynchronously
     * passes and one never reached fails on the final check.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(condition())
    }

    @Test
    fun `a reconnect checks the server - Failed logs the diagnostic, OK clears it`() {
        server.fmcsaFailed = true
        val network = ShadowNetwork.newInstance(1)
        // Losing and regaining the network starts a server check off the test thread, so the
        // result is awaited with waitFor here, while the direct checkServer calls below are
        // asserted at once.
        app.complianceTicker.networkCallback.onLost(network)
        app.complianceTicker.networkCallback.onAvailable(network)
        waitFor { active(DataTransferData) }
        server.fmcsaFailed = false
        runBlocking { app.dataTransferChecker.checkServer() }
        assertFalse(active(DataTransferData))
        server.fmcsaServices = emptyList() // a status without items counts as reachable
        runBlocking { app.dataTransferChecker.checkServer() }
        assertFalse(active(DataTransferData))
    }

    @Test
    fun `a failure three days after the last success logs the malfunction`() = runBlocking {
        var t = System.currentTimeMillis()
        // The checker gets a clock and a repository that both read t, so the test moves time
        // without waiting.
        val checker = DataTransferChecker(TimeNowUseCaseImpl({ t }), app.logMdEventUseCase, DataTransferRepository(app) { t })
        // This first call succeeds against the running server and sets the last success time.
        checker.checkServer()
        server.stop()
        t += 2 * day
        // Two days after the success, a failure only logs the diagnostic.
        checker.checkServer()
        assertTrue(active(DataTransferData))
        assertFalse(active(MulfunctionCode.DataTransfer))
        t += 2 * day
        // Four days after the success, past the three-day limit, the malfunction is logged as
        // well.
        checker.checkServer()
        assertTrue(active(MulfunctionCode.DataTransfer))
    }

    @Test
    fun `drift logs the timing malfunction, no drift clears it, an unsynced clock gives Na`() = runBlocking {
        val time = app.timeUseCase as TimeNowUseCaseImpl
        // After reset the clock has no server time, so the check answers Na.
        time.reset()
        assertEquals(CheckResult.Na, app.timingChecker.checkTiming())
        // Worked case: a server clock 15 min 30 s ahead gives Logged with the comment "Time diff
        // is 15", so the difference is reported in whole minutes.
        time.setServerTime(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(15 * 60 + 30))
        assertEquals(CheckResult.Logged, app.timingChecker.checkTiming())
        assertEquals("Time diff is 15", app.eldEventsRepository.events().last().comment)
        time.setServerTime(System.currentTimeMillis())
        assertEquals(CheckResult.Cleared, app.timingChecker.checkTiming())
        // A second check with no drift and nothing active to clear answers Na.
        assertEquals(CheckResult.Na, app.timingChecker.checkTiming())
    }

    @Test
    fun `the minute tick notes the location state and asks the server`() {
        app.complianceTicker.engineState = EngineState.PowerOn
        GeoDefaults.locationState = ConnectionState.Idle(BuildFlavor.None)
        // runChecks writes a location state row from the engine state and the hub's location
        // state, and queries the server's FMCSA status.
        runBlocking { app.complianceTicker.runChecks() }
        val state = app.database.locationStateDao().latest()!!
        assertEquals(EngineState.PowerOn to false, state.engineState to state.hasLocation)
        assertTrue("GET api/fmcsa/status" in server.requests)
    }
}
