/*
 * Process-wide singleton holding the latest vehicle readings in volatile fields, so a read on any
 * thread sees the newest write to that field. Helpers round these readings to one decimal for
 * display and logging. Each field is written on its own, so one snapshot may mix readings from
 * different moments.
 */
package telemetry

import logging.AppLogger
import java.math.BigDecimal
import java.math.RoundingMode
import org.joda.time.DateTime

object TelemetryState {

    @Volatile var rpm: Int = 0
    @Volatile var speed: Double = 0.0
    @Volatile var odometer: Double = 0.0
    @Volatile var engineHours: Double = 0.0
    @Volatile var lastTimestamp: DateTime? = null

    @Volatile var odometerText: String = ""
    @Volatile var engineHoursText: String = ""
    @Volatile var statusText: String = ""

    fun formatHours(): String {
        var s = "${roundToDecimals(engineHours, 1)}"
        // Values above 99999.9 keep the rounded number and gain a suffix; for example, 100000.04
        // gives "100000.0:error".
        if (engineHours > 99999.9) s += ":error"
        return s
    }

    fun roundToDecimals(d: Double, decimalPlace: Int): Float {
        // Building the BigDecimal from the string form rounds as printed: 0.15 becomes 0.2.
        // Building it from the raw double would give 0.1499… and round down to 0.1.
        var bd = BigDecimal(d.toString())
        bd = bd.setScale(decimalPlace, RoundingMode.HALF_UP)
        return bd.toFloat()
    }

    fun logStatusSnapshot() {
        AppLogger.log("[RawData]","[ODO:${roundToDecimals(odometer, 1)}] [HRS:${formatHours()}] [SPD:${roundToDecimals(speed, 1)}] [RPM:$rpm] [EngHrsI:$engineHoursText] [OdoI:$odometerText]")
    }

}
