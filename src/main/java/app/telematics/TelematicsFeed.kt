/*
 * Passes each device reading to the telemetry trigger and the engine activity tracker, and queues
 * every record the trigger produces on the telematics scheduler. Constructing the feed registers
 * it as the trigger's callback, replacing any earlier one. Engine state is deduplicated through
 * lastEngineState. stop resets lastEngineState to Na, so the first reading after a restart reaches
 * the trigger again.
 */
package app.telematics

import app.eld.EldDeviceData
import app.telemetry2.EngineActivityTracker
import app.telemetry2.TelemetryEntity
import app.telemetry2.TelemetryTrigger
import location.LocationInfo
import records.CachedRecord
import telemetry.EngineState
import telemetry.TelemetryListener

/**
 * Joins the device hub to telematics: live data goes to the trigger and the activity tracker, the
 * trigger's records (its dataCallback) go to the scheduler.
 */
class TelematicsFeed(
    private val trigger: TelemetryTrigger,
    private val scheduler: TelematicsScheduler,
) : TelemetryListener {

    /**
     * Without this registration, the trigger's records would have no route to the scheduler.
     */
    init {
        trigger.dataCallback = this
    }

    /** Only changes of engine state reach the trigger: a repeated PowerOn would restart its 30 s wait. */
    @Volatile
    private var lastEngineState = EngineState.Na

    fun onDeviceData(data: EldDeviceData) {
        if (data.engineState != lastEngineState) {
            lastEngineState = data.engineState
            trigger.onVehicleEngineState(data.engineState)
        }
        // The tracker gets every reading, unfiltered, together with its speed and rpm.
        EngineActivityTracker.onEngineState(data.engineState, data.speed, data.rpm)
        // The whole reading reaches the trigger as its toString text.
        trigger.onTelematicsDataReceived(data.toString())
    }

    /** The hub stops: the trigger sends its final record and the next start begins from no state. */
    fun stop() {
        trigger.destroy()
        lastEngineState = EngineState.Na
    }

    override fun onTelemetryUpdated(telemetry: TelemetryEntity) = scheduler.enqueueItems(telemetry)

    /**
     * The remaining listener callbacks are deliberately left empty.
     */
    override fun onProgressUpdated(count: Int, progress: Int) {}
    override fun onRecordsReady(records: List<CachedRecord>) {}
    override fun onEldRecordUpdated(eldRecord: CachedRecord?) {}
    override fun onDriverStatusChanged(value: EngineState?) {}
    override fun onOdometerUpdated(value: Float) {}
    override fun onSpeedUpdated(value: Float) {}
    override fun onRpmUpdated(rpm: Int) {}
    override fun onLocationUpdated(locationInfo: LocationInfo) {}
    override fun onEngineHoursUpdated(value: Float) {}
    override fun onVinUpdated(value: String?) {}
}
