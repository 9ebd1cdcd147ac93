/*
 * Seeds driver 101's duty events three and two days back in the home zone, then opens
 * MainActivity. The tests check that HosCalculatorService recalculates and echoes the request key
 * in its broadcast, that the day strip shows the worked time per day, that the strip arrows keep
 * their visibility across recreation, and that DaysAdapter accepts only valid positions. The last
 * test checks that an app update check leaves DevicesService.isAppUpdatePending false.
 */
package com.ut.eld.view.main.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallException
import com.ut.eld.App
import com.ut.eld.R
import com.ut.eld.hos.HosCalculatorService
import com.ut.eld.services.DevicesService
import com.ut.eld.view.chat.core.room.EldEventEntity
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import status.DutyStatus
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val zone = app.timeUseCase.homeZone()
    /**
     * Today is taken in the home zone, so the seeded day keys match the keys the calculator
     * stores.
     */
    private val today = app.timeUseCase.now().withZone(zone).toLocalDate()

    @Before
    fun setUp() {
        app.sessionDataUseCase.setDriverId(101)
        fun event(day: LocalDate, time: String, status: DutyStatus) = app.database.eldEventDao().insert(
            EldEventEntity(driverId = 101, status = status, time = day.toDateTime(LocalTime.parse(time), zone).millis)
        )
        // On duty from 22:00 across midnight, then driving 01:00-02:30.
        event(today.minusDays(3), "22:00", DutyStatus.DutyOn)
        event(today.minusDays(2), "01:00", DutyStatus.Driving)
        event(today.minusDays(2), "01:30", DutyStatus.SessionLogin)
        event(today.minusDays(2), "02:30", DutyStatus.OffDuty)
    }

    /**
     * Unlike waitFor, the loop runs out its 10 s quietly and then asserts the condition once.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    private fun MainActivity.strip() = findViewById<HosHorizontalLayout>(R.id.hos_layout).binding
    private fun MainActivity.selectedText() = findViewById<TextView>(R.id.tv_selected_day).text.toString()

    @Test
    fun `the HOS service recalculates, answers with the request key and the screen shows the worked days`() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(0, activity.strip().daysRecycler.daysAdapter.itemCount)
        // The activity starts HosCalculatorService first and DevicesService second. The two reads
        // take the started services in that order.
        assertEquals(HosCalculatorService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(DevicesService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        var key: String? = null
        // The receiver keeps the request key of the latest refresh broadcast, which tells the test
        // this request's result has arrived.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                key = intent.getStringExtra("ARG_REQUEST_KEY")
            }
        }, IntentFilter("ACTION_HOS_REFRESHED"))
        Robolectric.buildService(HosCalculatorService::class.java, Intent().putExtra("ARG_REQUEST_KEY", "k1"))
            .create().startCommand(0, 1)
        idleUntil { key == "k1" }

        val strip = activity.strip().daysRecycler
        assertEquals(8, strip.daysAdapter.itemCount)
        assertTrue(activity.selectedText().endsWith("worked 0:00"))
        // Worked minutes per day. Day −3 runs from 22:00 to midnight, 120 min. Day −2 runs from
        // midnight to 02:30, 150 min, so the SessionLogin event at 01:30 does not interrupt the
        // time.
        val worked = app.database.hosDao().findByDriverId(101).associate { it.dateKey to it.workedMillis / 60_000 }
        assertEquals(120L, worked[today.minusDays(3).toString()])
        assertEquals(150L, worked[today.minusDays(2).toString()])

        // The expected 2:00 is day −3's 120 minutes. With today last at position 7 of eight,
        // position 4 is three days back.
        strip.scrollToPosition(4)
        idleUntil { strip.findViewHolderForAdapterPosition(4) != null }
        strip.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        assertTrue(activity.selectedText().endsWith("worked 2:00"))
    }

    @Test
    fun `arrows scroll the strip and keep their state after recreation`() {
        app.hosCalculatorManager.recalculate()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val binding = controller.get().strip()
        idleUntil { binding.arrowLeft.visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, binding.arrowRight.visibility)

        binding.arrowLeft.performClick()
        // Two seconds of Looper time let the scroll settle before the right arrow is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, binding.arrowRight.visibility)

        // After recreation, both arrows come back as they were before, not as on a first open.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val restored = controller.get().strip()
        assertEquals(View.VISIBLE, restored.arrowLeft.visibility)
        assertEquals(View.VISIBLE, restored.arrowRight.visibility)
    }

    @Test
    fun `the days adapter accepts only positions of its days`() {
        // With one day, only position 0 is valid, and −1 and 1 are rejected.
        val adapter = DaysAdapter().apply { submit(listOf(EldDay("2024-05-01", "Wed", true, "1:00")), "2024-05-01") }
        assertTrue(adapter.isValidPosition(0))
        assertFalse(adapter.isValidPosition(-1))
        assertFalse(adapter.isValidPosition(1))
    }

    @Test
    fun `the update check asks the Play library, which answers without a store, and leaves isAppUpdatePending unchanged`() {
        // The flag is set to false first, so the final assert shows the failed check did not
        // change it.
        DevicesService.isAppUpdatePending = false
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val info = AppUpdateManagerFactory.create(app).appUpdateInfo
        idleUntil { info.isComplete }
        assertEquals(-9, (info.exception as InstallException).errorCode)
        assertFalse(DevicesService.isAppUpdatePending)
    }
}
