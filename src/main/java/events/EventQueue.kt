/*
 * Folds each Pacific Track telemetry event into one StateFlow of device data and shares the fix
 * through TelemetryValueHolder. onTelemetryEvent is synchronized, so events are applied whole and
 * one at a time. updateVin changes only the VIN.
 */
package events

import app.eld.EldDeviceData
import app.eld.roundToScale
import app.telemetry2.TelemetryValueHolder
import app.telemetry2.toMilesIfPositive
import com.pt.sdk.request.inbound.TelemetryEventRequest
import core.BuildFlavor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import location.LocationInfo
import records.GeoUtils
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import telemetry.EngineState
import telemetry.EngineStateTracker

/**
 * Applies the Pacific Track tracker's telemetry events, in arrival order, to the device data the
 * app shows: speed and odometer in miles as the IOSiX path converts them, the event's fix as the
 * location (also the telematics records' coordinates), the engine and motion state from rpm and
 * speed (an unknown state keeps the last one).
 */
class EventQueue {
    private val stateTracker = EngineStateTracker()
    private val state = MutableStateFlow(EldDeviceData.empty())

    val uiState: StateFlow<EldDeviceData> = state.asStateFlow()

    @Synchronized
    fun onTelemetryEvent(request: TelemetryEventRequest) {
        val event = request.mTm
        // Updated first, so the engine and motion states read below reflect this event's rpm and
        // velocity.
        stateTracker.update(event.mRpm, event.mVelocity)
        val fix = event.mGeoloc
        // Set before the flow updates, so it can hold the new fix while collectors still see the
        // old state.
        TelemetryValueHolder.coordinates = GeoUtils.fromCoordinates(fix.mLatitude, fix.mLongitude)
        state.update {
            // Speed and engine hours keep one decimal and the odometer two. An Na engine state
            // keeps the previous one, while the motion state is always replaced.
            it.copy(
                speed = toMilesIfPositive(event.mVelocity).roundToScale(1),
                rpm = event.mRpm.toDouble(),
                odometer = toMilesIfPositive(event.mOdometer).roundToScale(2),
                engineHours = event.mEngineHours.roundToScale(1),
                location = LocationInfo(
                    fix.mLatitude, fix.mLongitude, fix.mSatCount, fix.mHdop,
                    DateTime(event.mDateTime.millis, DateTimeZone.UTC), BuildFlavor.PacificTrack
                ),
                engineState = stateTracker.engineState.takeIf { s -> s != EngineState.Na } ?: it.engineState,
                motionState = stateTracker.motionState,
                timeStamp = System.currentTimeMillis()
            )
        }
    }

    fun updateVin(vin: String) {
        state.update { it.copy(vin = vin) }
    }
}
