/*
 * Exercises IosixDiagnosticsActivity against the app's connected IOSiX adapter. The tests check
 * the drive values the screen shows, odometer entry through the text field's end icon, the
 * diagnostics-mode switch, and firmware rolls. A roll is refused while auto update is on, and
 * otherwise the activity finishes while the update runs. The last test checks IoSixFirmwareAdapter
 * alone: one button per item, and taps reported only for rows that have an adapter position.
 */
package com.ut.eld.view.dialog.diagnostics

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.telemetry.waitFor
import com.google.android.material.textfield.TextInputLayout
import com.iosix.eldblelib.EldBroadcastTypes
import com.iosix.eldblelib.EldDataRecord
import com.ut.eld.App
import com.ut.eld.R
import firmware.FirmwareItem
import firmware.FirmwareState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IosixDiagnosticsTest {
    private val app = RuntimeEnvironment.getApplication() as App

    /** AndroidViewModelFactory keeps the first Application in a static; each test has its own App. */
    @Before
    fun forgetEarlierApp() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun `the screen shows the drive, sets odometer and rolls firmware`() {
        app.sessionDataUseCase.setDriverId(7)
        app.iosix.connect()
        // The activity is built after connect(), so the firmware version 360 is already known when
        // the screen appears.
        val activity = Robolectric.buildActivity(IosixDiagnosticsActivity::class.java).setup().get()
        // Shown as 100 km/h → 62.1 mph and 1000 km → 621.4 mi. Engine hours 50.04 show as 50.0,
        // and RPM 1500.7 shows as 1500, so RPM is cut rather than rounded.
        app.eldManager.play(EldDataRecord().apply {
            speed = 100.0; rpm = 1500.7; odometer = 1000.0; engineHours = 50.04
        }, EldBroadcastTypes.ELD_DATA_RECORD)
        shadowOf(Looper.getMainLooper()).idle()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("Current firmware version: 360", text(R.id.tv_firmware_version))
        assertEquals("Odometer: 621.4 mi", text(R.id.tv_odo))
        assertEquals("Engine hours: 50.0", text(R.id.tv_eng_hrs))
        assertEquals("Speed: 62.1 mph", text(R.id.tv_spd))
        assertEquals("RPM: 1500", text(R.id.tv_rpm))

        val odometer = activity.findViewById<TextInputLayout>(R.id.til_enter_odometer)
        // Clicking the end icon submits the entered value. The result is read back from the latest
        // toast.
        fun enter(value: String): String {
            odometer.editText!!.setText(value)
            odometer.findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals(View.VISIBLE, odometer.visibility)
        assertEquals("Success", enter("120000"))
        waitFor("SetOdometer") { app.eldManager.odometer == 120000 }
        // Zero and empty input are both rejected before any command is sent.
        assertEquals("Invalid value", enter("0"))
        assertEquals("Invalid value", enter(""))

        activity.findViewById<View>(R.id.switch_diagnostics_mode).performClick()
        assertTrue(app.driverSettingsRepository.getOrCreateById(7).isUseDiagnosticModeIosix)

        // The collector appends from an IO thread while the test thread reads, hence the
        // concurrent list. Collecting keeps intermediate states that firmwareState.value alone
        // would lose.
        val states = java.util.concurrent.CopyOnWriteArrayList<FirmwareState>()
        val watcher = CoroutineScope(Dispatchers.IO).launch { app.iosix.firmwareState.collect { states += it } }
        activity.findViewById<Button>(R.id.btn_roll_firmware__361).performClick()
        // The activity finishes with RESULT_OK right after the tap, while the update goes on in
        // the adapter.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        waitFor("update done") { app.iosix.firmwareState.value == FirmwareState.Done }
        assertEquals("361", app.eldManager.updateVersion)
        assertTrue(states.containsAll(listOf(FirmwareState.Uploading(50), FirmwareState.Done)))
        watcher.cancel()
    }

    @Test
    fun `roll is refused while auto update is on`() {
        app.sessionDataUseCase.setDriverId(8)
        app.driverSettingsRepository.getOrCreateById(8)
        app.driverSettingsRepository.setAutoUpdateFirmware(true)
        app.iosix.connect()
        val activity = Robolectric.buildActivity(IosixDiagnosticsActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btn_roll_firmware_360).performClick()
        assertEquals("Please, turn the \"Auto update\" off first!", ShadowToast.getTextOfLatestToast())
        // A null updateVersion shows that no update reached the device.
        assertEquals(null, app.eldManager.updateVersion)
    }

    @Test
    fun `one roll button per firmware item, a tap reports its item`() {
        val tapped = mutableListOf<FirmwareItem>()
        val adapter = IoSixFirmwareAdapter { tapped += it }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        activity.setContentView(FrameLayout(activity).apply { addView(list) })
        adapter.submitList(listOf(FirmwareItem(360), FirmwareItem(361)))
        // Measuring and laying out at a fixed 800 × 800 makes the RecyclerView create and bind
        // rows without a window.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 800, 800)
        val buttons = (0 until list.childCount).map { list.getChildAt(it).findViewById<Button>(R.id.btn_roll_firmware) }
        assertEquals(listOf("Roll 360", "Roll 361"), buttons.map { it.text.toString() })
        buttons[1].performClick()
        // A holder made outside the list and bound to 362 has no position, so its tap must not add
        // to tapped.
        val detached = adapter.onCreateViewHolder(list, 0).apply { bind(FirmwareItem(362)) }
        detached.itemView.findViewById<Button>(R.id.btn_roll_firmware).performClick() // a row with no position
        assertEquals(listOf(FirmwareItem(361)), tapped)
    }
}
