/*
 * Drives the positioning malfunction check from location states written through the location state
 * repository, at times relative to the app clock. check() runs the checker once and returns its
 * CheckResult, and active() tells whether a Positioning malfunction is open. Each test therefore
 * writes states first and then checks. Repeated checks show that the result changes only when the
 * states cross a threshold.
 */
package eld.location

import com.ut.eld.App
import com.ut.eld.md.model.MdEventCode.MulfunctionCode.Positioning
import events.EldEvents
import features.FeatureFlags
import kotlinx.coroutines.runBlocking
import mdcheck.CheckResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import telemetry.EngineState.PowerOff
import telemetry.EngineState.PowerOn
import time.TimeNowUseCaseImpl

/** Positioning malfunction from the location states of the last 24 h. */
@RunWith(RobolectricTestRunner::class)
class LocationMalfunctionCheckerTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val states = app.locationStateRepository
    /**
     * Taken once at construction, so moving the server clock later shifts the checker's now but
     * not these record times.
     */
    private val now = app.timeUseCase.now()

    private fun check() = runBlocking { app.locationMalfunctionChecker.checkMalfunction() }
    private fun active() = runBlocking { app.eldEventsRepository.hasActiveEvent(EldEvents.EventCategory, Positioning) }

    @Test
    fun `two hours without location logs the malfunction once, an hour with location after it clears it once`() {
        states.record(now.minusHours(5), PowerOn, true)
        states.record(now.minusHours(2), PowerOn, false)
        // PowerOn without location since two hours ago reaches the limit; a second check finds the
        // malfunction already active and returns Na.
        assertEquals(CheckResult.Logged, check())
        assertTrue(active())
        assertEquals(CheckResult.Na, check())
        states.record(now.plusMinutes(1), PowerOn, true)
        (app.timeUseCase as TimeNowUseCaseImpl).setServerTime(System.currentTimeMillis() + 2 * 3_600_000L)
        assertEquals(CheckResult.Cleared, check())
        assertFalse(active())
        assertEquals(CheckResult.Na, check())
    }

    @Test
    fun `below an hour in PowerOn gives Na`() {
        states.record(now.minusHours(3), PowerOff, false)
        // Only the 50 minutes in PowerOn count, which is below the hour; the earlier PowerOff time
        // without location adds nothing.
        states.record(now.minusMinutes(50), PowerOn, false)
        assertEquals(CheckResult.Na, check())
    }

    @Test
    fun `the skip flag gives Na`() {
        states.record(now.minusHours(2), PowerOn, false)
        FeatureFlags.skipLocationMalfunction.enabled = true
        try {
            assertEquals(CheckResult.Na, check())
        } finally {
            // Reset in finally, so the flag never stays on for the later check, even if the
            // assertion fails.
            FeatureFlags.skipLocationMalfunction.enabled = false
        }
        // With the flag off, the same states log the malfunction.
        assertEquals(CheckResult.Logged, check())
    }
}
