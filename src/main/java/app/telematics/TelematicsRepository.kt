/*
 * Contract for storing telemetry locally and uploading the stored rows.
 */
package app.telematics

import app.telemetry2.TelemetryEntity

interface TelematicsRepository {

    suspend fun storeItems(items: Array<TelemetryEntity>)
    suspend fun syncByReason(reason: String)
}
