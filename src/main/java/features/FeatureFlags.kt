/*
 * Holds run-time switches. Each Flag is a volatile boolean, readable across threads and off by
 * default.
 */
package features

/** Switches for behaviour that can be turned off at run time. */
object FeatureFlags {
    class Flag(@Volatile var enabled: Boolean = false) {
        fun isEnabled(): Boolean = enabled
    }

    /** When on, the positioning malfunction check is skipped. */
    val skipLocationMalfunction = Flag()
}
