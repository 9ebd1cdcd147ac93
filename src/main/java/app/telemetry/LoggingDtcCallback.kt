/*
 * Implements DtcCallback by writing each upload status and response body to the app log.
 */
package app.telemetry

import app.telemetry.DtcProcessor.DtcCallback
import logging.AppLogger

class LoggingDtcCallback() : DtcCallback {
    override fun onStatus(status: String, jsonString: String) {
        AppLogger.log(" Status:$status || $jsonString")
    }
}
