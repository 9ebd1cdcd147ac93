/*
 * Shared, mutable vehicle and position values. Each is volatile, so a write on one thread is seen
 * by others.
 */
package geo

import connection.ConnectionState
import core.BuildFlavor

/** The last known vehicle and GPS values, kept for whoever needs them when no fresh reading is at hand. */
object GeoDefaults {
    /** Used when a position is required but none is known: the geographic centre of the contiguous US. */
    const val FALLBACK_LATITUDE: Double = 39.8283
    const val FALLBACK_LONGITUDE: Double = -98.5795

    /** The connection state of the adapter that supplies locations. */
    @Volatile
    var locationState: ConnectionState = ConnectionState.Idle(BuildFlavor.None)

    /**
     * Latitude and longitude hold the fallback values until a reading replaces them.
     */
    @Volatile
    var latitude: Double = FALLBACK_LATITUDE

    @Volatile
    var longitude: Double = FALLBACK_LONGITUDE

    /**
     * Odometer, engine hours and speed read zero until a value is stored.
     */
    @Volatile
    var odometer: Double = 0.0

    @Volatile
    var engineHours: Double = 0.0

    @Volatile
    var speed: Float = 0f
}
