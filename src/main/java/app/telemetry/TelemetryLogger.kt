/*
 * A single-method sink, so a lambda can serve as the logger.
 */
package app.telemetry

/** A sink for telemetry log lines. */
fun interface TelemetryLogger {
    fun log(msg: String)
}
