/*
 * Turns ELD broadcasts into gauge values and log lines. dispatch checks the declared broadcast
 * type and the record's runtime class together. For fuel, transmission and engine records it
 * passes each field through isValidReading and any upper bound, converts the units and writes the
 * result into the shared TelemetryValueHolder, then logs a text summary. Diagnostic records are
 * only logged. The only state kept here is the last fuel total, so fuel consumption is logged only
 * when it changes.
 */
package app.telemetry

import com.iosix.eldblelib.EldBroadcast
import com.iosix.eldblelib.EldBroadcastTypes
import com.iosix.eldblelib.EldEngineRecord
import com.iosix.eldblelib.EldFuelRecord
import com.iosix.eldblelib.EldRawDiagnosticRecord
import com.iosix.eldblelib.EldTransmissionRecord
import logging.AppLogger
import app.telemetry2.TelemetryValueHolder
import app.telemetry2.UnitConverter

class EldRecordParser {
    /**
     * Last logged fuel total in liters. It starts at 0.0 and isValidReading accepts only values
     * above zero, so the first valid total always logs.
     */
    private var lastFuelLiters: Double = 0.0

    /**
     * Each gauge is written only when its reading passes isValidReading, so a rejected field keeps
     * the holder's previous value and is not zeroed. Temperatures go from Celsius to Fahrenheit
     * and oil pressure from kPa to psi.
     */
    private fun updateEngineGauges(record: EldEngineRecord) {
        if (isValidReading(record.engineCoolantLevel_pct)) {
            TelemetryValueHolder.engineCoolantLevel = record.engineCoolantLevel_pct.toFloat()
        }
        // Coolant and oil temperatures must also be below 850.0 Celsius, so a reading of 900.0 is
        // dropped even though it passes isValidReading.
        if (isValidReading(record.engineCoolantTemp_c) && record.engineCoolantTemp_c < 850.0) {
            TelemetryValueHolder.engineCoolantTemp = UnitConverter.toFahrenheit(record.engineCoolantTemp_c)
        }
        if (isValidReading(record.engineOilTemp_c) && record.engineOilTemp_c < 850.0) {
            TelemetryValueHolder.engineOilTemp = UnitConverter.toFahrenheit(record.engineOilTemp_c)
        }
        if (isValidReading(record.oilPressure_kpa)) {
            TelemetryValueHolder.engineOilPressure = UnitConverter.kpaToPsi(record.oilPressure_kpa)
        }
    }

    private fun updateFuel(eldFuelRecord: EldFuelRecord) {
        if (isValidReading(eldFuelRecord.fuelLevelPercent)) {
            TelemetryValueHolder.fuelLevel = eldFuelRecord.fuelLevelPercent.toFloat()
        }
        if (isValidReading(eldFuelRecord.totalFuelConsumedLiters)) {
            TelemetryValueHolder.fuelUsed = UnitConverter.litersToGallons(eldFuelRecord.totalFuelConsumedLiters)
            // Logs only when the total has moved. Receiving 120.5 liters twice logs once, but
            // fuelUsed is still written both times.
            if (lastFuelLiters != eldFuelRecord.totalFuelConsumedLiters) {
                AppLogger.instance.logInfo(
                    "IoSIXTelemetryParser",
                    "FuelCollect valid FuelUsed. Liters from ELD totalFuelConsumedLiters = ${eldFuelRecord.totalFuelConsumedLiters}. " +
                            "In gallons = ${UnitConverter.litersToGallons(eldFuelRecord.totalFuelConsumedLiters)} " +
                            "And assigning to FuelUsed = ${TelemetryValueHolder.fuelUsed} "
                )
                lastFuelLiters = eldFuelRecord.totalFuelConsumedLiters
            }
        }
    }

    /**
     * Rejects null, zero, negative readings and the exact value 3.01380864E08. For example, 0.0
     * and -4.0 return false and 85.0 returns true.
     */
    private fun isValidReading(value: Double?): Boolean = value != null && value > 0 && value != 3.01380864E08

    private fun logRawDiagnostic(eldRawDiagnosticRecord: EldRawDiagnosticRecord) {
        AppLogger.instance.logTagged(
            "EldRawDiagnosticRecord",
            "Receive: ${eldRawDiagnosticRecord.broadcastString}"
        )
    }

    /**
     * Shows each temperature both converted and raw. It applies no validity check, so readings
     * that updateEngineGauges rejects still appear here.
     */
    private fun engineRecordText(record: EldEngineRecord): String {
        try {
            val f = UnitConverter.toFahrenheit(record.engineCoolantTemp_c)
            val c = record.engineCoolantTemp_c.toString()
            return """
               IoSixTelematics:EngineRecord::  
               EngineCoolantTemp:F= $f| C=  $c; 
               EngineCoolandLevel: pct= ${record.engineCoolantLevel_pct.toString()}; 
               EngineOilTemp: F= ${UnitConverter.toFahrenheit(record.engineOilTemp_c)}| C=  ${record.engineOilTemp_c.toString()}; 
               EngineOilTemp: kpa= ${UnitConverter.kpaToPsi(record.oilPressure_kpa)};
               """.trimIndent()
        } catch (e: NullPointerException) {
            // A NullPointerException while reading or converting any field gives an empty string,
            // and dispatch still passes that to logMessage.
            return ""
        }
    }

    /**
     * Prints the values raw, with no validity check or unit conversion.
     */
    private fun fuelRecordText(eldFuelRecord: EldFuelRecord): String =
        """
               IoSixTelematics:FuelRecord::  
               FuelLevelPercent: ${eldFuelRecord.fuelLevelPercent}; 
               FuelTotalConsumedLiters: ${eldFuelRecord.totalFuelConsumedLiters};
               """.trimIndent()

    private fun rawDiagnosticText(record: EldRawDiagnosticRecord): String =
        "IoSixTelematics:RawDTCRecord:: BroadcastString: ${record.broadcastString};"

    private fun transmissionRecordText(record: EldTransmissionRecord): String =
        "IoSixTelematics:TransmissionRecord:: TransmissionOilTemp_c: ${record.transmissionOilTemp_c};"

    private fun updateTransmission(record: EldTransmissionRecord) {
        // To be stored, transmission oil temperature must be under 650.0 Celsius, a lower ceiling
        // than the engine temperatures.
        if (isValidReading(record.transmissionOilTemp_c) && record.transmissionOilTemp_c < 650.0) {
            TelemetryValueHolder.transmissionOilTemp = UnitConverter.toFahrenheit(record.transmissionOilTemp_c)
        }
    }

    /**
     * Returns true only when the pair matches a handled case. It returns false for null arguments
     * and when the type and the record class disagree, so a record reaches a handler only after
     * its smart cast succeeds.
     */
    fun dispatch(dataRec: EldBroadcast?, recordType: EldBroadcastTypes?): Boolean {
        when {
            // ELD_DIAGNOSTIC_RECORD and ELD_RAW_DIAGNOSTIC_RECORD both expect an
            // EldRawDiagnosticRecord. Neither updates gauges, and they differ only in their log
            // calls.
            recordType === EldBroadcastTypes.ELD_DIAGNOSTIC_RECORD && dataRec is EldRawDiagnosticRecord -> {
                val logger = AppLogger.instance
                logger.logTagged("EldRawDiagnosticRecord:", ":Receive: ELD_DIAGNOSTIC_RECORD")
                logger.logMessage(rawDiagnosticText(dataRec))
            }

            recordType === EldBroadcastTypes.ELD_FUEL_RECORD && dataRec is EldFuelRecord -> {
                val logger = AppLogger.instance
                logger.logTagged("EldFuelRecord:", ":Receive: ELD_FUEL_RECORD")
                updateFuel(dataRec)
                logger.logMessage(fuelRecordText(dataRec))
            }

            recordType === EldBroadcastTypes.ELD_TRANSMISSION_RECORD && dataRec is EldTransmissionRecord -> {
                val logger = AppLogger.instance
                logger.logTagged("EldTransmissionRecord:", ":Receive: ELD_TRANSMISSION_PARAMETERS_RECORD")
                updateTransmission(dataRec)
                logger.logMessage(transmissionRecordText(dataRec))
            }

            recordType === EldBroadcastTypes.ELD_ENGINE_RECORD && dataRec is EldEngineRecord -> {
                val logger = AppLogger.instance
                logger.logTagged("EldEngineRecord", "Receive: ELD_ENGINE_PARAMETERS_RECORD")
                updateEngineGauges(dataRec)
                logger.logMessage(engineRecordText(dataRec))
            }

            recordType === EldBroadcastTypes.ELD_RAW_DIAGNOSTIC_RECORD && dataRec is EldRawDiagnosticRecord -> {
                AppLogger.instance
                    .logTagged("EldRawDiagnosticRecord", "Receive: ELD_RAW_DIAGNOSTIC_RECORD")
                logRawDiagnostic(dataRec)
            }

            else -> return false
        }
        return true
    }
}
