/*
 * Drives the minute-by-minute compliance work. start registers a receiver for the system time tick
 * and a default-network callback, and each tick launches runChecks in the given scope. runChecks
 * first records whether a location fix is at hand for the current engine state, then runs the
 * data-transfer, timing and positioning checks in that order. Network changes reach the
 * data-transfer handler on their own coroutines. engineState is written from outside and read on
 * each tick.
 */
package datatransfer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import androidx.core.content.ContextCompat
import com.ut.eld.NetworkState
import com.ut.eld.view.Loggable
import eld.location.LocationStateRepository
import eld.location.MalfunctionCheck
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import telemetry.EngineState
import com.ut.eld.data.UserData
import connection.ConnectionState
import geo.GeoDefaults
import time.TimeNowUseCase

/**
 * Runs the compliance checks (data transfer, timing, positioning) on the system minute tick and hands
 * network changes from a ConnectivityManager callback to the data-transfer check.
 */
class ComplianceTicker(
    private val context: Context,
    private val dataTransfer: DataTransferHandler,
    private val timing: TimingChecker,
    private val positioning: MalfunctionCheck,
    private val locationStates: LocationStateRepository,
    private val timeNow: TimeNowUseCase,
    private val scope: CoroutineScope,
) : Loggable {

    /**
     * Launches a coroutine instead of running inline, so the broadcast returns at once.
     */
    private val tickReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            scope.launch { runChecks() }
        }
    }

    /** The engine state of the adapter's last live data, handed on by DevicesService. */
    @Volatile
    var engineState: EngineState = EngineState.PowerOff

    val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = onNetwork(NetworkState.Connected)
        override fun onLost(network: Network) = onNetwork(NetworkState.Disconnected)
    }

    fun start() {
        ContextCompat.registerReceiver(
            context, tickReceiver, IntentFilter(Intent.ACTION_TIME_TICK), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Reports the current network state once before registering the callback, so the handler
        // starts from a known state even if no change ever follows.
        onNetwork(if (cm.activeNetwork != null) NetworkState.Connected else NetworkState.Disconnected)
        cm.registerDefaultNetworkCallback(networkCallback)
    }

    private fun onNetwork(state: NetworkState) {
        scope.launch { runCatching { dataTransfer.onNetworkStateChanged(state) }.onFailure { log("network: $it") } }
    }

    /** One minute's work: note the location state, then run each check (a failing one does not stop the others). */
    suspend fun runChecks() {
        val now = timeNow.now()
        // Any state other than PowerOn, Na included, counts as PowerOff, so only two engine states
        // reach the table.
        val engineState = if (engineState == EngineState.PowerOn) EngineState.PowerOn else EngineState.PowerOff
        // A fix is at hand when the adapter that supplies locations is connected or the phone's last fix is recent.
        val phoneFix = UserData.lastLocation?.let { now.millis - it.time < FIX_MAX_AGE_MILLIS } == true
        locationStates.record(now, engineState, phoneFix || GeoDefaults.locationState is ConnectionState.Connected)
        runCatching { dataTransfer.onNetworkConnected() }.onFailure { log("data transfer: $it") }
        runCatching { timing.checkTiming() }.onFailure { log("timing: $it") }
        runCatching { positioning.checkMalfunction() }.onFailure { log("positioning: $it") }
    }

    private companion object {
        const val FIX_MAX_AGE_MILLIS = 5 * 60_000L
    }
}
