/*
 * Schedules telemetry for upload and starts syncs on request.
 */
package app.telematics

import app.telemetry2.TelemetryEntity

interface TelematicsScheduler {
    fun enqueueItems(vararg items: TelemetryEntity)
    fun triggerSync(reason: String)
}
