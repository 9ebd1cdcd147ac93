/*
 * Sends broadcasts through the application under Robolectric and checks how the registered
 * receivers react. Shutdown while driving stores an On Duty event, switches the current duty event
 * to On Duty, stops DevicesService and resets the time state. Shutdown while not driving only
 * resets the time, and a QUICKBOOT_POWEROFF broadcast changes nothing. A package replacement
 * clears the VIN and the empty flag in UserData and also resets the time. Each test starts with
 * driver 101 in the session and the time synced to the current clock, so a reset can be detected.
 */
package app.shutdown

import android.content.Intent
import android.os.Looper
import com.ut.eld.App
import com.ut.eld.data.UserData
import com.ut.eld.services.DevicesService
import core.DeviceSettings
import events.Event
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import status.DutyStatus
import time.TimeNowUseCase
import time.TimeNowUseCaseImpl

/** ShutdownReceiver and PackageUpdatedIntentReceiver, as registered in the manifest. */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @Before
    fun setUp() {
        // Setting the server time puts the time state into a synced state, so timeWasReset can
        // tell when a receiver reset it.
        app.sessionDataUseCase.setDriverId(101)
        (app.timeUseCase as TimeNowUseCaseImpl).setServerTime(System.currentTimeMillis())
    }

    private fun broadcast(action: String) {
        app.sendBroadcast(Intent(action))
        // Idling the main looper delivers the broadcast before the assertions run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun timeWasReset() = app.timeUseCase.getState() is TimeNowUseCase.TimeState.NotSyncedTimeState

    @Test
    fun `shutdown while driving logs On Duty at the saved shutdown instant, stops the devices and resets the time`() {
        UserData.currentDutyEvent = Event(1, 101, DutyStatus.Driving, DateTime.now(), "")
        broadcast(Intent.ACTION_SHUTDOWN)
        val event = app.eldEventsRepository.events().single()
        assertEquals(DutyStatus.DutyOn to "Mobile Device Shut Down", event.status to event.comment)
        // The event is dated ten seconds before the saved shutdown instant.
        assertEquals(DeviceSettings.shutdownMillis(), event.time + 10_000)
        assertTrue(DeviceSettings.isShutDownWhileDriving())
        assertEquals(DutyStatus.DutyOn, UserData.currentDutyEvent?.status)
        // nextStoppedService shows that the receiver asked to stop DevicesService.
        assertEquals(DevicesService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        assertTrue(timeWasReset())
    }

    @Test
    fun `not driving only resets the time, another action changes nothing`() {
        UserData.currentDutyEvent = Event(1, 101, DutyStatus.OffDuty, DateTime.now(), "")
        // This action does not reset the time here.
        broadcast("android.intent.action.QUICKBOOT_POWEROFF")
        assertFalse(timeWasReset())
        broadcast(Intent.ACTION_SHUTDOWN)
        assertTrue(timeWasReset())
        // Off Duty at shutdown stores no event and stops no service.
        assertEquals(emptyList<Any>(), app.eldEventsRepository.events())
        assertNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun `MY_PACKAGE_REPLACED clears UserData and invalidates App`() {
        UserData.currentVin = "1M8GDM9AXKP042788"
        UserData.empty = false
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)
        // The VIN is emptied and the empty flag is set back to true.
        assertEquals("" to true, UserData.currentVin to UserData.empty)
        assertTrue(timeWasReset())
    }
}
