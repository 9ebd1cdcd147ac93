/*
 * Runs a device firmware update through EldManager.StartUpdate and publishes its progress as a
 * StateFlow of FirmwareState. startUpdate refuses to start a second run while one is active, arms
 * a one-minute watchdog on the main looper and hands the callback to the library. Each status
 * notification re-arms the watchdog and is matched by substring to a state. Error and Done clear
 * the run flags and cancel the watchdog; a watchdog that fires emits TimedOut instead. release
 * cancels everything and returns the state to Idle.
 */
package app.telemetry

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.iosix.eldblelib.EldBleError
import com.iosix.eldblelib.EldFirmwareUpdateCallback
import com.iosix.eldblelib.EldManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import firmware.FirmwareState

/**
 * Implements device firmware update feature.
 */
internal class FirmwareUpdater(private val context: Context,
                               private val eldManager: EldManager,
                               private val logger: TelemetryLogger?) {
    private companion object {
        private val timeoutMillis = TimeUnit.MINUTES.toMillis(1)
    }

    /**
     * Guards startUpdate against overlapping runs. It is written from startUpdate, the update
     * callback and the main-thread timeout.
     */
    @Volatile
    private var updating = false
    /**
     * totalBlocks is set from the start notification and is the divisor in percentOf. progress
     * keeps the last percentage so that a later failure can be compared with 99.
     */
    private var totalBlocks = 0
    private var progress = 0
    private var requestedVersion = 0

    private val stateFlow: MutableStateFlow<FirmwareState> = MutableStateFlow(FirmwareState.Idle)

    /**
     * Current firmware update state.
     */
    val state: StateFlow<FirmwareState> = stateFlow

    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * The handler is bound to the main looper, so onTimeout runs on the main thread. This is kept
     * as a single instance because removeCallbacks only cancels posts of this same Runnable.
     */
    private val timeoutRunnable: Runnable = Runnable { onTimeout() }

    /**
     * Firmware update callback.
     */
   private val callback = object: EldFirmwareUpdateCallback() {
        @Suppress("CyclomaticComplexMethod")
        override fun onUpdateNotification(status: String?) {
            super.onUpdateNotification(status)

            log("firmwareUpdateCallback: $status")

            // Restart the watchdog on every notification
            scheduleTimeout()

            status?.run {
                @Suppress("MultiLineIfElse")
                when {
                    contains("Status: Initiating firmware update ") ||
                    contains("Status: Downloading firmware update file from server") -> {
                        emitState(FirmwareState.Starting)
                        totalBlocks = parseBlocksCount(status)
                    }

                    contains("Status: Bytes Uploaded: ") -> {
                        progress = percentOf(status)
                        emitState(FirmwareState.Uploading(progress))
                    }

                    contains("Status: Update completed") ||
                    contains("Status: Update successful") -> {
                        emitState(FirmwareState.Uploading(100))
                        emitState(FirmwareState.Done)
                    }

                    contains("Status: Already on latest release") ->  {
                        val message = "Status: Already on latest release"
                        emitState(FirmwareState.Error(message))
                    }

                    contains("Status: Error disconnect detected") ||
                    contains("Status: Update failed") -> {
                        // A failure reported at 99% progress is treated as completed
                        if (progress == 99) {
                            emitState(FirmwareState.Done)
                        } else {
                            val message = "An error occurred during performing the firmware update:\n$status"
                            emitState(FirmwareState.Error(message))
                        }
                    }

                    contains("Status: Update packet failed to send") -> {
                        val message = "An error occurred during performing the firmware update:\n$status"
                        emitState(FirmwareState.Error(message))
                    }

                    else -> log("firmwareUpdateCallback: onUpdateNotification: unknown status: $status")
                }
            }
        }
    }

    private fun log(msg: String) {
        Log.d("IosixFirmwareUpdater", "[${Thread.currentThread().id}]: $msg")
        logger?.log(msg)
    }

    @Suppress("MagicNumber")
    private fun parseBlocksCount(status: String): Int = runCatching {
        (status.substring(35).toIntOrNull() ?: 0).also { log("getBlocksCount: $it") }
    }.getOrDefault(0)

    // 0123456789012345678901234567890123456789012345678
    // Status: Bytes Uploaded: <#####>
    @Suppress("MagicNumber")
    private fun parseProgress(status: String) = runCatching {
        // Index 24 is where the number starts after the "Status: Bytes Uploaded: " prefix. A
        // status that is too short or not numeric gives 0.
        status.substring(24).toIntOrNull() ?: 0
    }.getOrDefault(0)

    /**
     * The uploaded count is divided by totalBlocks and truncated. For example, 150 of 600 gives
     * 25, and 599 of 600 gives 99.83, which is reported as 99.
     */
    private fun percentOf(status: String) =
        (parseProgress(status).toDouble()/totalBlocks*100).toInt()

    private fun resetUpdateFlags() {
        updating = false
        totalBlocks = 0
    }

    /**
     * Called by watchdog timer after [timeoutMillis] elapsed.
     */
    private fun onTimeout() {
        log("no response from the Firmware Update callback for $timeoutMillis ms")
        // This sets the state directly instead of through emitState. resetUpdateFlags clears the
        // same flags, and the watchdog has already fired, so there is nothing to cancel.
        stateFlow.value = FirmwareState.TimedOut
        resetUpdateFlags()
    }

    private fun cancelTimeout() {
        handler.removeCallbacks(timeoutRunnable)
    }

    private fun scheduleTimeout() {
        cancelTimeout()
        handler.postDelayed(timeoutRunnable, timeoutMillis)
    }

    private fun emitState(state: FirmwareState) {
        stateFlow.value = state
        // Error and Done are the end states. They clear the run flags and stop the watchdog, so
        // startUpdate can be called again.
        if (state is FirmwareState.Error || state is FirmwareState.Done) {
            updating = false
            totalBlocks = 0
            cancelTimeout()
        }
    }

    /**
     * Resets firmware update state to the default state: [FirmwareState.Idle].
     */
    fun release() {
        resetUpdateFlags()
        cancelTimeout()
        // Idle does not match the end-state check in emitState, which is why the flags are cleared
        // and the watchdog cancelled just above.
        emitState(FirmwareState.Idle)
        log("release")
    }

    /**
     * Starts device update.
     */
    @Suppress("TooGenericExceptionCaught")
    fun startUpdate(version: Int) {
        if (updating) {
            log("updateFirmware: skip! Already updating")
            return
        }
        requestedVersion = version
        progress = 0
        // The watchdog is armed before the library call, so a call that never produces a
        // notification still ends in TimedOut.
        scheduleTimeout()
        runCatching {
            updating = true
            eldManager.StartUpdate(callback, requestedVersion.toString()).also { result ->
                log("updateFirmware: startUpdateResult $result")
                // A non-success result only clears updating and emits no state. The armed watchdog
                // then reports TimedOut after a minute unless a notification arrives first.
                updating = result == EldBleError.SUCCESS
            }
        }.onFailure {
            updating = false
            val message = it.message ?: "An error occurred during performing the firmware update"
            emitState(FirmwareState.Error(message))
            log("updateFirmware: exception during call in StartUpdate $it")
        }
    }
}
