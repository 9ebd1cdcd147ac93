/*
 * onCreate restores the selected day key and registers for HOS-refresh local broadcasts before the
 * first draw. It then starts the update check, the HOS service and ServiceHelper. Each refresh
 * reads days from hosCalculatorManager, repairs the selection, and redraws the strip and the
 * selected-day text. selectedDayKey is written by taps and by showDays, and it is saved across
 * recreation.
 */
package com.ut.eld.view.main.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.appupdate.PlayAppUpdateChecker
import com.ut.eld.App
import com.ut.eld.R
import com.ut.eld.hos.HosCalculatorManager
import com.ut.eld.hos.HosCalculatorService
import com.ut.eld.services.ServiceHelper
import com.ut.eld.view.Loggable
import com.ut.eld.view.dialog.diagnostics.IosixDiagnosticsActivity

/**
 * The main screen: the HOS days strip, refreshed whenever the HOS service recalculates, and the
 * button to the diagnostics screen. Starts the in-app update check, the HOS service and the device hub.
 */
class MainActivity : AppCompatActivity(), Loggable {

    /**
     * A getter rather than a stored value, because application is only set once the activity is
     * attached.
     */
    private val app get() = application as App
    private lateinit var hosLayout: HosHorizontalLayout
    private lateinit var selectedDayText: TextView
    private var selectedDayKey = ""
    /** The selected day was scrolled into view once; after recreation the strip keeps its own position. */
    private var scrolledToSelected = false

    /**
     * Both launchers are registered as fields, before the activity is STARTED, which
     * registerForActivityResult requires. Their results are only logged.
     */
    private val updateLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        log("update flow result: ${it.resultCode}")
    }

    private val diagnosticsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        log("diagnostics result: ${it.resultCode}")
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so showDays can touch views here.
     */
    private val hosRefreshedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            log("HOS refreshed, request ${intent.getStringExtra(HosCalculatorManager.ARG_REQUEST_KEY)}")
            showDays()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        selectedDayKey = savedInstanceState?.getString(KEY_SELECTED_DAY).orEmpty()
        // Any restored state counts as already scrolled.
        scrolledToSelected = savedInstanceState != null
        hosLayout = findViewById(R.id.hos_layout)
        selectedDayText = findViewById(R.id.tv_selected_day)
        hosLayout.setListener(object : OnHosValuesSelectedListener {
            override fun onHosValuesSelected(day: EldDay) {
                selectedDayKey = day.dateKey
                showSelected(day)
            }
        })
        findViewById<Button>(R.id.btn_diagnostics).setOnClickListener {
            diagnosticsLauncher.launch(Intent(this, IosixDiagnosticsActivity::class.java))
        }
        // Registered before the first showDays, so no refresh after that read is missed; the
        // matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(hosRefreshedReceiver, IntentFilter(HosCalculatorManager.ACTION_HOS_REFRESHED))
        showDays()

        PlayAppUpdateChecker().checkForUpdate(this, updateLauncher)
        HosCalculatorService.launch(this)
        ServiceHelper.ensureStarted(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps a tapped day across rotation.
        outState.putString(KEY_SELECTED_DAY, selectedDayKey)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(hosRefreshedReceiver)
        super.onDestroy()
    }

    /**
     * Example: if the saved key is no longer among the days, the last day becomes selected. An
     * empty list leaves the key empty and the text unchanged.
     */
    private fun showDays() {
        val days = app.hosCalculatorManager.days()
        // Today (the last day) is selected until the user taps another day.
        if (days.none { it.dateKey == selectedDayKey }) selectedDayKey = days.lastOrNull()?.dateKey.orEmpty()
        hosLayout.refresh(days, selectedDayKey)
        // Only the first non-empty load scrolls; later refreshes leave the strip's position alone.
        if (!scrolledToSelected && days.isNotEmpty()) {
            hosLayout.select(selectedDayKey)
            scrolledToSelected = true
        }
        days.firstOrNull { it.dateKey == selectedDayKey }?.let { showSelected(it) }
    }

    private fun showSelected(day: EldDay) {
        // The string resource takes the date and the worked total as format arguments.
        selectedDayText.text = getString(R.string.hos_selected_day, day.displayDate, day.workedTotal)
    }

    override fun log(message: String) {
        // The prefix applies to every log call in this class, including the receiver's.
        super.log("[MAIN]: $message")
    }

    private companion object {
        const val KEY_SELECTED_DAY = "selected_day"
    }
}
