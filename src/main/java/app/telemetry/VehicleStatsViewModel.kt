/*
 * Turns EldDataRecord broadcasts into two StateFlows of EldDeviceData and into the shared
 * telemetry holders. onBroadcast converts and rounds each value and feeds rpm and speed to an
 * EngineStateTracker. It then publishes engineStats, which keeps the previous engine state on Na,
 * and motionStats, which reports speed only while the vehicle is moving with a known, powered
 * engine. Each GPS fix also goes through a same-location counter that calls resetDevice at a
 * threshold. onRecord only writes speed, odometer and engine hours to TelemetryState.
 */
package app.telemetry

import android.util.Log
import app.eld.EldDeviceData
import app.eld.StatsViewModelBase
import app.eld.roundToFloat
import app.eld.roundToScale
import app.telemetry2.TelemetryValueHolder
import app.telemetry2.UnitConverter
import com.iosix.eldblelib.EldBroadcast
import com.iosix.eldblelib.EldBroadcastTypes
import com.iosix.eldblelib.EldDataRecord
import core.BuildFlavor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import records.GeoUtils
import location.LocationInfo
import telemetry.EngineState
import telemetry.EngineStateTracker
import telemetry.MotionState
import telemetry.TelemetryState

internal class VehicleStatsViewModel(private val resetDevice: () -> Unit) : StatsViewModelBase() {
    private companion object {
        /**
         * This is the number of consecutive identical fixes after which resetDevice is called.
         */
        const val sameLocationDeviceResetCount = 10_000_000
    }

    @Volatile
    private var lastLocation: LocationInfo? = null

    @Volatile
    private var sameLocationCount = 0

    @Volatile
    private var vin: String = ""

    private val engineStateTracker = EngineStateTracker()

    private val motionStatsState = MutableStateFlow(EldDeviceData.empty())
    val motionStats: StateFlow<EldDeviceData> = motionStatsState

    private val engineStatsState = MutableStateFlow(EldDeviceData.empty())
    val engineStats: StateFlow<EldDeviceData> = engineStatsState

    private var lastUpdateTime: Long = System.currentTimeMillis()

    private fun updateLocation(current: LocationInfo) {
        // Coordinates are compared with exact equality. On the first record lastLocation is null,
        // so the count starts at 0. Records without GPS become -1.0, -1.0 and therefore also count
        // as the same place.
        if (lastLocation?.latitude == current.latitude) {
            if (lastLocation?.longitude == current.longitude) {
                sameLocationCount++
                logDebug("LOCATION -> the same. Repeats $sameLocationCount")
                // Reset the device once the location has stayed unchanged for too many records
                if (sameLocationCount == sameLocationDeviceResetCount) {
                    resetDevice()
                }
            } else {
                sameLocationCount = 0
            }
        } else {
            sameLocationCount = 0
        }
        lastLocation = current
    }

    /**
     * Missing record fields become -1.0 before conversion and rounding.
     */
    private fun valueOrMinusOne(value: Double?) = value ?: -1.0

    private fun logDebug(msg: String) {
        Log.d("IosixVehicleStats", msg)
    }

    fun onBroadcast(dataRec: EldBroadcast?,
                            recordType: EldBroadcastTypes?) {
        if (dataRec == null || recordType == null) {
            return
        }

        if (dataRec !is EldDataRecord) {
            return
        }

        val speed = UnitConverter.toMilesIfPositive(valueOrMinusOne(dataRec.speed)).roundToScale(1)
        val rpm = valueOrMinusOne(dataRec.rpm)
        val odometer = sanitizeValue(UnitConverter.toMilesIfPositive(valueOrMinusOne(dataRec.odometer)).roundToScale(2))
        val engineHours = sanitizeValue(valueOrMinusOne(dataRec.engineHours).roundToScale(1))
        logDebug("[PURE_ENGINE_STATE]: ${dataRec.engineState}")
        logDebug("[PURE_TRIP_HOURS]: ${valueOrMinusOne(dataRec.tripHours)}")

        val latitude = valueOrMinusOne(dataRec.latitude)
        val longitude = valueOrMinusOne(dataRec.longitude)

        // The VIN is parsed only while the stored value is empty, so an empty parse result is
        // retried on the next broadcast.
        if (vin.isEmpty()) {
            vin = parseVin(dataRec.vin)
            logDebug("VIN: $vin")
        }

        TelemetryValueHolder.apply {
            batteryVoltage = valueOrMinusOne(dataRec.voltage).toFloat()
            fuelEconomyMiles = UnitConverter.toMilesIfPositive(valueOrMinusOne(dataRec.odometer)).roundToFloat(2)
        }

        val driveInfoDirtyPeriod = 30_000L
        if (System.currentTimeMillis() - lastUpdateTime >= driveInfoDirtyPeriod) {
            lastUpdateTime = System.currentTimeMillis()
        }

        TelemetryValueHolder.coordinates = GeoUtils.fromCoordinates(latitude, longitude)

        val gps = LocationInfo(
            latitude,
            longitude,
            dataRec.numSats ?: -1,
            dataRec.dop ?: -1.0,
            DateTime(dataRec.gpsDateTime, DateTimeZone.UTC),
            BuildFlavor.IOSiX
        ).also { updateLocation(it) }

        // rpm is truncated to Int. The tracker gets the raw record speed, not the converted and
        // rounded value published below.
        engineStateTracker.update(rpm.toInt(), valueOrMinusOne(dataRec.speed))
        val engineState = engineStateTracker.engineState
        val prevEngineState = engineStatsState.value.engineState
        val motionState = engineStateTracker.motionState

        logDebug("COLLECT engineState $engineState")

        // copy takes positional arguments, so their order must match the parameter order of
        // EldDeviceData. An Na reading keeps the engine state that was previously published.
        engineStatsState.value = engineStatsState.value.copy(
            speed,
            rpm,
            odometer,
            engineHours,
            vin,
            gps,
            if (engineState == EngineState.Na) prevEngineState else engineState,
            motionState,
            System.currentTimeMillis()
        )

        // Speed is published as 0.0 unless the tracker reports InMotion and the engine state is
        // neither Na nor PowerOff; for example, 42.5 while not InMotion becomes 0.0. Unlike
        // engineStats, an Na state is published as is.
        motionStatsState.value = motionStatsState.value.copy(
            if (engineState == EngineState.Na || engineState == EngineState.PowerOff || motionState != MotionState.InMotion)
                0.0
            else
                speed,
            rpm,
            odometer,
            engineHours,
            vin,
            gps,
            engineState,
            motionState,
            System.currentTimeMillis()
        )

        logDebug("[VD]: -------")
        logDebug("[VD]: ${motionStats.value}")
    }

    /**
     * A null record also fails the type check and returns. The timestamp is the time of handling,
     * not a time taken from the record.
     */
    fun onRecord(dataRec: EldBroadcast?) {
        if (dataRec !is EldDataRecord) {
            return
        }
        val speed = UnitConverter.toMilesIfPositive(valueOrMinusOne(dataRec.speed)).roundToScale(1)
        val odometer = sanitizeValue(UnitConverter.toMilesIfPositive(valueOrMinusOne(dataRec.odometer)).roundToScale(2))
        val engineHours = sanitizeValue(valueOrMinusOne(dataRec.engineHours).roundToScale(1))

        TelemetryState.speed = speed
        TelemetryState.lastTimestamp = DateTime.now(DateTimeZone.UTC)
        TelemetryState.odometer = odometer
        TelemetryState.engineHours = engineHours
    }
}
