/*
 * Holds a value string and a status string, both set later.
 */
package app.telemetry2

class StatusPair {
    lateinit var value: String
    lateinit var status: String
}
