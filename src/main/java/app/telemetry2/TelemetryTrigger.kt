/*
 * Turns engine power events into telemetry records: a power-on starts a 30-second wait before an
 * EngineOn record, and a power-off sends an EngineOff record only if that wait had finished. Every
 * record is a snapshot of the shared TelemetryValueHolder handed to dataCallback. After each push
 * the holder's fuel and economy baselines move forward and the driving and idle counters restart
 * from zero. While marked on, a one-minute timer pushes an Alert record when a sensor newly
 * crosses a threshold, and incoming data pushes an Intermediate record once an hour has passed
 * since the last push. Every path into pushTelematics holds the instance lock, so pushes do not
 * interleave.
 */
package app.telemetry2

import android.content.Context
import logging.AppLogger
import core.BuildFlavor
import core.FirmwareStore
import app.core.TimeUtils
import app.eld.approxEqualFloat
import app.telemetry.TelemetryLogger
import telemetry.EngineState
import telemetry.TelemetryListener
import java.util.Timer
import java.util.TimerTask

class TelemetryTrigger(
    private var context: Context
) {
    private var powerOnTimer: Timer? = null
    private var alertTimer: Timer? = null
    /**
     * True only after the delayed EngineOn push has run; it gates the minute alert checks and
     * decides whether stop or destroy send a closing record.
     */
    private var powerOn = false
    var logger: TelemetryLogger? = null
    /**
     * When null, a push still builds the record and rolls the holder's baselines forward, but the
     * record goes nowhere.
     */
    var dataCallback: TelemetryListener? = null

    /**
     * Epoch millis of the last push, or -1 while hourly pushes are off; pushTelematics sets it,
     * and stop and destroy put it back to -1.
     */
    private var lastPushTimeStamp = -1L
    private var pushIntervalMillis = 60L * 60 * 1000   // 1 hour

    /* ---------------------- MAIN TRIGGER API ---------------------- */

    private fun pushTelematics(reason: EngineEvent) {

        // The record is filled from TelemetryValueHolder first and the holder is rolled forward
        // afterwards, so the next record covers only what happened after this one.
        val log = AppLogger.instance
        log.info(
            "TelemetryTrigger",
            "[Trigger] :: [PUSH.Reason :: $reason]...."
        )

        val telematic = TelemetryEntity().apply {
            needSync = true
            this.reason = reason.toString()

            recordTime = TimeUtils.currentTimestamp()

            batteryVoltage = TelemetryValueHolder.batteryVoltage
            coordinates = TelemetryValueHolder.coordinates

            // Called before the driving and idle seconds are read below; those counters are zeroed
            // after the push.
            EngineActivityTracker.stop()

            log.log(
                "pushTelematics stopCounting! " +
                        "DrivingSeconds: ${TelemetryValueHolder.drivingSeconds.toInt()}, " +
                        "IdleSeconds: ${TelemetryValueHolder.idleSeconds.toInt()} " +
                        "reason: $reason"
            )

            // The Long second counters are narrowed to Int for the record.
            idleSeconds = TelemetryValueHolder.idleSeconds.toInt()
            drivingSeconds = TelemetryValueHolder.drivingSeconds.toInt()

            engineCoolantLevel = TelemetryValueHolder.engineCoolantLevel
            engineCoolantTemp = TelemetryValueHolder.engineCoolantTemp
            engineOilPressure = TelemetryValueHolder.engineOilPressure
            engineOilTemp = TelemetryValueHolder.engineOilTemp
            transmissionOilTemp = TelemetryValueHolder.transmissionOilTemp

            fuelLevel = TelemetryValueHolder.fuelLevel

            // -------- FUEL USED LOGIC
            if (TelemetryValueHolder.isFuelValid()) {
                // Fuel used is a running counter, so the record carries the change since the last
                // push: a previous value of 100 and a current one of 120.5 give 20.5. The same
                // delta also goes into fuelEconomyGallons.
                val delta = TelemetryValueHolder.fuelUsed - TelemetryValueHolder.fuelUsedPrev
                fuelUsed = delta
                fuelEconomyGallons = delta
                log.verbose(
                "TelemetryTrigger",
                    "IN FuelValidation IF. TelemetryValueHolder.FuelUsed = ${TelemetryValueHolder.fuelUsed} | TelemetryValueHolder.FuelUsedPrev = ${TelemetryValueHolder.fuelUsedPrev} | telematic.getFuelUsed() = ${this.fuelUsed}")
            } else {
                // Reached when either value fails greaterThanFloat() or the counter did not rise;
                // zero is reported and fuelEconomyGallons is left at the entity's own value.
                fuelUsed = 0f
                log.verbose(
                    "TelemetryTrigger",
                    "IN FuelValidation ELSE. TelemetryValueHolder.FuelUsed = ${TelemetryValueHolder.fuelUsed} | TelemetryValueHolder.FuelUsedPrev = ${TelemetryValueHolder.fuelUsedPrev} | telematic.getFuelUsed() = ${this.fuelUsed}"
                )
            }

            // -------- FUEL ECONOMY MILES LOGIC
            val isFuelEconomyMilesValid = TelemetryValueHolder.isFuelEconomyValid()
            log.log(
                "pushTelematics fuelEconomyMiles! " +
                        "isValid: $isFuelEconomyMilesValid, " +
                        "FuelEconomyMiles: ${TelemetryValueHolder.fuelEconomyMiles}, " +
                        "FuelEconomyMilesPrev: ${TelemetryValueHolder.fuelEconomyMilesPrev}"
            )

            // Same delta rule as fuel: 1,000 then 1,042 gives 42. When invalid, fuelEconomyMiles
            // keeps the entity's own value.
            if (isFuelEconomyMilesValid) {
                this.fuelEconomyMiles =
                    (TelemetryValueHolder.fuelEconomyMiles - TelemetryValueHolder.fuelEconomyMilesPrev)
            }

            arrayInStringDTC = TelemetryValueHolder.dtcCodes
        }


        // Set before delivery; this timestamp starts the next hourly interval checked in
        // onTelematicsDataReceived, so the EngineOn push is what first enables hourly pushes.
        lastPushTimeStamp = System.currentTimeMillis()

        log.log(
            "onTelemetryPush, dataCallback available: ${dataCallback != null}, " +
                    "telematics: $telematic, lastPushTimeStamp: $lastPushTimeStamp"
        )

        dataCallback?.onTelemetryUpdated(telematic)
        log.info("Telemetry", telematic.describe)

        // Baselines advance even when the delta was invalid, so a counter that fell is compared
        // against its new lower value on the next push.
        TelemetryValueHolder.fuelUsedPrev = TelemetryValueHolder.fuelUsed
        log.verbose(
            "TelemetryTrigger",
            "IN The end, after push. TelemetryValueHolder.FuelUsed = ${TelemetryValueHolder.fuelUsed} | TelemetryValueHolder.FuelUsedPrev = ${TelemetryValueHolder.fuelUsedPrev} | telematic.getFuelUsed() = ${telematic.fuelUsed}",
        )
        TelemetryValueHolder.fuelEconomyMilesPrev = TelemetryValueHolder.fuelEconomyMiles
        TelemetryValueHolder.drivingSeconds = 0
        TelemetryValueHolder.idleSeconds = 0

        // An hourly push re-arms every alert, then evaluates once without pushing. Conditions
        // still out of range get their flags set again, so the next minute's check pushes Alert
        // only for conditions that appear afresh.
        if (reason == EngineEvent.Intermediate) {
            TelemetryValueHolder.resetAlertFlags()
            val (hasAlert, alertReason) = evaluateAlerts()
            if (hasAlert) {
                log.log("checkAlert on Intermediate trigger: detected alert, reason: $alertReason")
            }
        }
    }

    /**
     * Sends an Intermediate record first if the engine had been marked on, then cancels both
     * timers. It can run on the alert timer's own thread through checkAlerts, where cancelling the
     * timer ends its later runs.
     */
    @Synchronized
    fun destroy() {
        AppLogger.instance.debug("TelemetryTrigger", "[Trigger] :: [DESTROY]")
        AppLogger.instance.log("destroy, isPowerOn: $powerOn")

        if (powerOn) {
            pushTelematics(EngineEvent.Intermediate)
            powerOn = false
            lastPushTimeStamp = -1L
        }

        alertTimer?.cancel()
        alertTimer?.purge()
        alertTimer = null

        powerOnTimer?.cancel()
        powerOnTimer?.purge()
        powerOnTimer = null
    }

    /**
     * Only PowerOn and PowerOff change anything; other states are only logged. The lock is taken
     * inside startListening and stopListening.
     */
    fun onVehicleEngineState(state: EngineState) {

        AppLogger.instance.debug("TelemetryTrigger", "[Trigger]: onVehicleEngineState $state")
        logger?.log("onVehicleEngineState: $state")

        when (state) {
            EngineState.PowerOn -> startListening()
            EngineState.PowerOff -> stopListening()
            else -> {}
        }
    }

    /**
     * The data string is only logged. With the last push 3,600,000 ms ago or more an Intermediate
     * record is sent; at 3,599,999 ms nothing happens. No timer drives this check, so hourly
     * records depend on data arriving.
     */
    @Synchronized
    fun onTelematicsDataReceived(data: String) {
        val ts = System.currentTimeMillis()
        val timePassed = ts - lastPushTimeStamp

        if (lastPushTimeStamp != -1L && timePassed >= pushIntervalMillis) {
            AppLogger.instance.log("onVehicleTelematicsDataReceived pushTelematics! timePassed: $timePassed, data: $data")
            pushTelematics(EngineEvent.Intermediate)
        }
    }


    /* ---------------------- START / STOP ---------------------- */

    @Synchronized
    fun startListening() {
        // A repeated PowerOn replaces both timers; if the engine is already marked on, the new
        // power-on timer finds powerOn true and sends no second EngineOn.
        AppLogger.instance.notice("[Trigger] :: [START LISTEN]")
        AppLogger.instance.log("start, lastStateIsPowerOn: $powerOn")
        TelemetryValueHolder.resetAlertFlags()

        // 30s delay before marking Engine ON
        powerOnTimer?.cancel()
        // Cancelling and replacing restarts the 30-second wait, so two power-ons 10 seconds apart
        // yield one EngineOn, 30 seconds after the second.
        powerOnTimer = Timer().apply {
            schedule(object : TimerTask() {
                // Locks the trigger so this push cannot overlap a stop, destroy or hourly push
                // running on another thread.
                override fun run() = synchronized(this@TelemetryTrigger) {
                    AppLogger.instance.log("powerOnTimer, lastStateIsPowerOn: $powerOn")
                    if (!powerOn) {
                        logger?.log("pushTelematic: powerOnTimer")
                        pushTelematics(EngineEvent.EngineOn)
                        powerOn = true
                    }
                }
            }, 30_000)
        }

        // Alerts every minute
        alertTimer?.cancel()
        // First run after 60 seconds, then every 60 seconds; ticks before EngineOn do nothing
        // because powerOn is still false.
        alertTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    if (powerOn) {
                        logger?.log("alertReason: alarm")

                        // checkAlerts takes the instance lock itself.
                        checkAlerts()
                    }
                }
            }, 60_000, 60_000)
        }
    }

    @Synchronized
    fun stopListening() {
        AppLogger.instance.debug("TelemetryTrigger", "[Trigger] :: [STOP LISTEN]")
        AppLogger.instance.log("stop, isPowerOn: $powerOn")

        // A pending EngineOn wait is dropped. Without an earlier EngineOn push, no EngineOff record
        // is sent. The alert timer keeps running. As in destroy, the timestamp goes back to -1 so
        // data no longer triggers hourly pushes.
        powerOnTimer?.cancel()
        if (powerOn) {
            pushTelematics(EngineEvent.EngineOff)
            powerOn = false
            lastPushTimeStamp = -1L
        }
    }

    /* ---------------------- ALERT EVALUATION ---------------------- */

    @Synchronized
    private fun checkAlerts() {
        // Tear down the trigger when the current flavor is None
        if (FirmwareStore.flavorProvider.currentFlavor().toString() == BuildFlavor.None.toString()) {
            AppLogger.instance.log("alertReason, should destroy")
            // destroy also cancels the alert timer, so later ticks stop; returning skips the
            // evaluation.
            destroy()
            return
        }
        
        // Only flags raised in this call count, so an ongoing condition pushes Alert once until
        // the flags are reset.
        val (hasAlert, alertReason) = evaluateAlerts()
        if (hasAlert) {

            AppLogger.instance.log("alertReason, pushTelematics, reason: $alertReason")
            pushTelematics(EngineEvent.Alert)
        }
    }

    /**
     * Each sensor is skipped while it holds -1, the no-reading value. A flag turns on only for an
     * out-of-range reading whose flag was off, and nothing here clears a flag, even when the
     * reading returns to range. When several fire at once all flags are set but the reason is the
     * last in this order: voltage and fuel level together give FuelLevelAlertTriggered.
     */
    private fun evaluateAlerts(): Pair<Boolean, String> {
        var value = false to "NoAlertReason"

        if (!TelemetryValueHolder.batteryVoltage.approxEqualFloat(-1f)) {

            if (SensorThresholds.isVoltageOutOfRange(TelemetryValueHolder.batteryVoltage)) {
                if (!TelemetryValueHolder.batteryVoltageAlertTriggered) {
                    TelemetryValueHolder.batteryVoltageAlertTriggered = true
                    value = true to "BatteryVoltageAlertTriggered"
                }
            }
        }

        if (!TelemetryValueHolder.engineCoolantLevel.approxEqualFloat(-1f)) {
            if (SensorThresholds.isCoolantLevelLow(TelemetryValueHolder.engineCoolantLevel)) {
                if (!TelemetryValueHolder.engineCoolantLevelAlertTriggered) {
                    TelemetryValueHolder.engineCoolantLevelAlertTriggered = true
                    value = true to "EngineCoolantLevelAlertTriggered"
                }
            }
        }

        if (!TelemetryValueHolder.engineCoolantTemp.approxEqualFloat(-1f)) {
            if (SensorThresholds.isCoolantTempHigh(TelemetryValueHolder.engineCoolantTemp)) {
                if (!TelemetryValueHolder.engineCoolantTempAlertTriggered) {
                    TelemetryValueHolder.engineCoolantTempAlertTriggered = true
                    value = true to "EngineCoolantTempAlertTriggered"
                }
            }
        }

        if (!TelemetryValueHolder.engineOilPressure.approxEqualFloat(-1f)) {
            if (SensorThresholds.isOilPressureLow(TelemetryValueHolder.engineOilPressure)) {
                if (!TelemetryValueHolder.engineOilPressureAlertTriggered) {
                    TelemetryValueHolder.engineOilPressureAlertTriggered = true
                    value = true to "EngineOilPressureAlertTriggered"
                }
            }
        }

        if (!TelemetryValueHolder.engineOilTemp.approxEqualFloat(-1f)) {
            if (SensorThresholds.isOilTempHigh(TelemetryValueHolder.engineOilTemp)) {
                if (!TelemetryValueHolder.engineOilTempAlertTriggered) {
                    TelemetryValueHolder.engineOilTempAlertTriggered = true
                    value = true to "EngineOilTempAlertTriggered"
                }
            }
        }

        if (!TelemetryValueHolder.transmissionOilTemp.approxEqualFloat(-1f)) {
            if (SensorThresholds.isTransmissionOilTempHigh(TelemetryValueHolder.transmissionOilTemp)) {
                if (!TelemetryValueHolder.transmissionOilTempAlertTriggered) {
                    TelemetryValueHolder.transmissionOilTempAlertTriggered = true
                    value = true to "TransmissionOilTempAlertTriggered"
                }
            }
        }

        if (!TelemetryValueHolder.fuelLevel.approxEqualFloat(-1f)) {
            if (SensorThresholds.isFuelLevelLow(TelemetryValueHolder.fuelLevel)) {
                if (!TelemetryValueHolder.fuelLevelAlertTriggered) {
                    TelemetryValueHolder.fuelLevelAlertTriggered = true
                    value = true to "FuelLevelAlertTriggered"
                }
            }
        }

        return value
    }
}
