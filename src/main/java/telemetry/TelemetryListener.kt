/*
 * Callback interface for receiving telemetry readings, cached record batches and progress counts.
 * The ELD record, engine state and VIN can arrive as null, so implementers must handle that case.
 */
package telemetry

import records.CachedRecord
import location.LocationInfo
import app.telemetry2.TelemetryEntity

interface TelemetryListener {

    fun onProgressUpdated(count: Int, progress: Int)

    fun onTelemetryUpdated(telemetry: TelemetryEntity)

    fun onRecordsReady(records: List<CachedRecord>)

    fun onEldRecordUpdated(eldRecord: CachedRecord?)

    fun onDriverStatusChanged(value: EngineState?)

    fun onOdometerUpdated(value: Float)

    fun onSpeedUpdated(value: Float)

    fun onRpmUpdated(rpm: Int)

    fun onLocationUpdated(locationInfo: LocationInfo)

    fun onEngineHoursUpdated(value: Float)

    fun onVinUpdated(value: String?)

}
