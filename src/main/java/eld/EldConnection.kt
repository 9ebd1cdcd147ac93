/*
 * Lets the shutdown path mark the location adapter disconnected in GeoDefaults.
 */
package eld

import connection.ConnectionState
import geo.GeoDefaults

/** The app's view of the ELD adapter connection. */
class EldConnection {
    /** Marks the adapter connection gone (phone shutting down); the last vehicle values stay for the shutdown record. */
    fun invalidate() {
        // Keeps the previous state's model, so the adapter stays known after the disconnect.
        GeoDefaults.locationState = ConnectionState.Disconnected(GeoDefaults.locationState.model)
    }
}
