/*
 * Splits engine-on time into driving and idle seconds, added to TelemetryValueHolder. Each reading
 * passed to onEngineState picks a state. registerType acts only when the state changes. It adds
 * the seconds spent in the old state to that state's counter, then restarts the clock, or clears
 * it when stopping. All timing lives in this object's fields, so the totals depend on readings
 * arriving in order.
 */
package app.telemetry2

import logging.AppLogger
import telemetry.EngineState
import app.eld.approxEqual
import app.eld.greaterThan
import java.util.concurrent.TimeUnit

object EngineActivityTracker {

    private fun nowMillis() = System.currentTimeMillis()

    /**
     * -1 means no interval is running, which is the case while STOPPED.
     */
    private var stateStartMillis = -1L
    private val elapsedMillis: Long
        get() {
            return if (stateStartMillis != -1L) nowMillis() - stateStartMillis else 0L
        }
    private val elapsedSeconds: Long
        get() {
            // Whole seconds are truncated; for example, 2999 ms counts as 2 s, and the remainder
            // is lost at each switch.
            return if (elapsedMillis != 0L) TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) else 0L
        }

    private var currentState = ActivityState.STOPPED
    private fun log(msg: String) {
        AppLogger.log(msg)
    }

    private fun updateDriving(isDriving: Boolean) {
        registerType(if (isDriving) ActivityState.DRIVING else ActivityState.IDLE)
    }

    private fun registerType(newType: ActivityState) {
        // Repeated readings in the same state leave the start time alone, so the interval keeps
        // growing.
        if (currentState == newType) return
        log("registerType newType: $newType")
        when (currentState) {
            ActivityState.DRIVING -> {
                TelemetryValueHolder.drivingSeconds += elapsedSeconds
                log("registerType: SAVE [Driving] Seconds, durationSeconds: $elapsedSeconds")
            }
            ActivityState.IDLE -> {
                TelemetryValueHolder.idleSeconds += elapsedSeconds
                log("registerType: SAVE [Idle] Seconds, durationSeconds: $elapsedSeconds")
            }
            else -> {
                // Do nothing
            }
        }
        log("registerType TOTAL [Driving] -> ${TelemetryValueHolder.drivingSeconds}, [Idle] -> ${TelemetryValueHolder.idleSeconds}")

        stateStartMillis = if (newType == ActivityState.STOPPED) -1L else nowMillis()
        currentState = newType
    }

    fun stop() {
        this.registerType(ActivityState.STOPPED)
    }

    enum class ActivityState {
        STOPPED, IDLE, DRIVING
    }

    fun onEngineState(engineState: EngineState, speed: Double, rpm: Double) {
        // A value of -1.0 for speed or rpm is treated as missing, and it stops counting just like
        // PowerOff.
        if (engineState == EngineState.PowerOn && !speed.approxEqual(-1.0) && !rpm.approxEqual(-1.0)) {
            // For example, PowerOn with speed 0 and rpm 700 gives IDLE, because speed fails
            // greaterThan().
            updateDriving(speed.greaterThan() && rpm > 600)
        } else {
            if (currentState != ActivityState.STOPPED) log("stopCounting! engineState: $engineState, speed: $speed, rpm: $rpm")
            stop()
        }
    }
}
