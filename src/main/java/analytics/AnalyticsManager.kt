/*
 * Records an analytics event by writing its name and value as one line to the app log.
 */
package analytics

import logging.AppLogger

/** App analytics events; kept in the app log (no analytics backend here). */
class AnalyticsManager {
    fun logEvent(event: Pair<String, String>) {
        AppLogger.log("[ANALYTICS]", "${event.first}: ${event.second}")
    }
}
