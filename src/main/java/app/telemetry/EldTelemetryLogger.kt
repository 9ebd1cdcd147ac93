/*
 * Collects the latest vehicle readings from ELD broadcasts into a single shared set of values, one
 * per quantity. Each incoming record type overwrites only the fields it carries, and every other
 * field keeps its last value. After every broadcast, a verbose dump is written and the values are
 * folded into a `TelemetrySnapshot` tagged with the device serial. The snapshot itself is logged
 * at most once per minute. All state lives in this object, so readings from different serials
 * share the same fields.
 */
package app.telemetry

import app.telemetry2.TelemetryValueHolder
import com.iosix.eldblelib.EldBroadcast
import com.iosix.eldblelib.EldDataRecord
import com.iosix.eldblelib.EldDriverBehaviorRecord
import com.iosix.eldblelib.EldEngineRecord
import com.iosix.eldblelib.EldFuelRecord
import com.iosix.eldblelib.EldTransmissionRecord
import logging.AppLogger
import java.util.concurrent.TimeUnit

object EldTelemetryLogger {
    /**
     * The interval is 60000 ms. A broadcast 59 s after the last snapshot log is skipped, and one
     * at 60 s or later is logged.
     */
    private val LOG_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1)

    /**
     * -1.0 stands for "not received yet". The fields are nullable because the library record
     * properties are assigned to them directly.
     */
    private var speed: Double? = -1.0
    private var rpm: Double? = -1.0
    private var steeringWheelAngle: Double? = -1.0
    private var odometer: Double? = -1.0
    private var acceleratorPosition: Double? = -1.0
    private var brakePosition: Double? = -1.0
    private var transmissionOilTemp: Double? = -1.0
    private var engineCoolantLevel: Double? = -1.0
    private var engineCoolantTemp: Double? = -1.0
    private var massAirFlow: Double? = -1.0
    private var fuelEconomy: Double? = -1.0
    private var engineLoad: Double? = -1.0
    private var intakeTemp: Double? = -1.0
    private var tripFuel: Double? = -1.0
    private var fuelUsed: Double? = -1.0
    private var fuelLevel: Double? = -1.0
    private var tripDistance: Double? = -1.0
    private var voltage: Double? = -1.0

    private var fuelRate: Double? = -1.0
    private var throttlePosition: Double? = -1.0
    private var engineHours: Double? = -1.0
    private var engineOilTemp: Double? = -1.0
    private var oilPressure: Double? = -1.0

    /**
     * Starts empty and is replaced by `withValues` on every broadcast; it is never mutated in
     * place.
     */
    private var telemetrySnapshot = TelemetrySnapshot.empty()
    /**
     * This is set when the object is first accessed, so the first snapshot is logged only once a
     * full interval has passed after that.
     */
    private var lastLogTimeMs = System.currentTimeMillis()

    /**
     * Only part of the tracked quantities go into the snapshot. Transmission oil temperature,
     * coolant level, fuel economy and fuel used appear only in the verbose dump.
     */
    private fun updateSnapshot(serial:String) {
        telemetrySnapshot = telemetrySnapshot.withValues(
            serial,
            speed = speed.noNull(),
            rpm = rpm.noNull(),
            steeringWheelAngle = steeringWheelAngle.noNull(),
            odometer = odometer.noNull(),
            acceleratorPosition = acceleratorPosition.noNull(),
            brakePosition = brakePosition.noNull(),
            engineCoolantTemp = engineCoolantTemp.noNull(),
            massAirFlow = massAirFlow.noNull(),
            engineLoad = engineLoad.noNull(),
            intakeTemp = intakeTemp.noNull(),
            fuelLevel = fuelLevel.noNull(),
            tripDistance = tripDistance.noNull(),
            voltage = voltage.noNull(),
            fuelRate = fuelRate.noNull(),
            throttlePosition = throttlePosition.noNull(),
            engineOilTemp = engineOilTemp.noNull(),
            oilPressure = oilPressure.noNull()
        )
        // Log the snapshot at most once per interval
        if (System.currentTimeMillis() - lastLogTimeMs >= LOG_INTERVAL_MS){
            // The time is reset before logging, so the next log waits a full interval from now.
            lastLogTimeMs = System.currentTimeMillis()
            AppLogger.log("[RW_TM]", telemetrySnapshot.toString())
        }
    }

    /**
     * Turns a null reading into the same -1.0 used for "not received yet", so the snapshot never
     * holds null.
     */
    private fun Double?.noNull(): Double = this ?: -1.0

    /**
     * The record is matched by type. A broadcast that matches none of the branches changes no
     * field, but it still produces the dump and a snapshot update with the previous values.
     */
    fun onBroadcast(serial:String, dataRec: EldBroadcast) {
        if (dataRec is EldDataRecord) {
            speed = dataRec.speed
            rpm = dataRec.rpm
            tripDistance = dataRec.tripDistance
            voltage = dataRec.voltage
            odometer = dataRec.odometer
            engineHours = dataRec.engineHours
        } else if (dataRec is EldTransmissionRecord) {
            transmissionOilTemp = dataRec.transmissionOilTemp_c
        } else if (dataRec is EldDriverBehaviorRecord) {
            steeringWheelAngle = dataRec.steeringWheelAngle_deg
            acceleratorPosition = dataRec.acceleratorPosition_pct
            brakePosition = dataRec.brakePosition_pct
            throttlePosition =  dataRec.throttlePosition_pct
        } else if (dataRec is EldEngineRecord) {
            tripFuel = dataRec.tripFuel_L
            engineCoolantLevel = dataRec.engineCoolantLevel_pct
            fuelEconomy = dataRec.drivingFuelEconomy_LPerKm
            engineCoolantTemp = dataRec.engineCoolantTemp_c
            massAirFlow = dataRec.massAirFlow_galPerSec
            engineLoad = dataRec.load_pct
            intakeTemp = dataRec.intakeTemp_c
            engineOilTemp = dataRec.engineOilTemp_c
            oilPressure = dataRec.oilPressure_kpa
        } else if (dataRec is EldFuelRecord) {
            fuelUsed = dataRec.totalFuelConsumedLiters
            fuelLevel = dataRec.fuelLevelPercent
            fuelRate = dataRec.fuelRateLitersPerHours
        }

        // This dump is written on every broadcast, unlike the snapshot log, which is throttled.
        AppLogger.v(
            buildString {
                appendLine()
                appendLine("------------------------------------")
                appendLine("Iosix data")
                appendLine("------------------------------------")
                appendLine("broadcastString = ${dataRec.broadcastString}")
                appendLine("fuelBus = ---")
                appendLine("fuelBusValue = ---")
                appendLine("lastFuelBusValue = ${TelemetryValueHolder.lastFuelBusValue}")
                appendLine("fuelUsed = $fuelUsed")
                appendLine("fuelLevel = $fuelLevel")
                appendLine("fuelLevel2 = ---")
                appendLine("engineFuelEconomy = $fuelEconomy")
                appendLine("engineCoolantTemp = $engineCoolantTemp")
                appendLine("engineCoolantLevel = $engineCoolantLevel")
                appendLine("engineOilTemp = $engineOilTemp")
                appendLine("engineOilPressure = $oilPressure")
                appendLine("transmissionOilTemp = $transmissionOilTemp")
                append("------------------------------------")
            }
        )
        // This runs after the fields are updated, so the snapshot always includes the record that
        // just arrived.
        updateSnapshot(serial)
    }

}
