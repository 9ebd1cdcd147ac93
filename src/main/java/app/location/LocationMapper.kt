/*
 * Turns an Android `Location` into a stored `LocationItem`, then that item into a string-only
 * `LocationPayload`. Session data supplies the driver and source, and a clock supplies the capture
 * time. Fallback coordinates are attached only when `GeoDefaults.locationState` is `Connected`,
 * and stay null in the payload otherwise.
 */
package app.location

import android.location.Location
import connection.ConnectionState
import session.SessionDataUseCase
import time.TimeNowUseCase
import org.joda.time.DateTime
import java.util.Locale
import geo.GeoDefaults
import locationdata.LocationItem
import locationdata.LocationPayload

class LocationMapper(
    private val sessionDataUseCase: SessionDataUseCase,
    private val timeNowUseCase: TimeNowUseCase
) {
    fun toLocationItem(location: Location): LocationItem {
        // Fallback latitude and longitude are set together, so both are null or both are the
        // defaults.
        val isFallback = GeoDefaults.locationState is ConnectionState.Connected
        // -1f marks a missing speed or accuracy, and it reaches the payload as "-1.0".
        val speed = if (location.hasSpeed()) location.speed else -1f
        val accuracy = if (location.hasAccuracy()) location.accuracy else -1f

        return LocationItem(
            driverId = sessionDataUseCase.driverId(),
            latitude = location.latitude,
            longitude = location.longitude,
            time = location.time,
            nowMillis = timeNowUseCase.now().millis,
            speed = speed,
            accuracy = accuracy,
            source = sessionDataUseCase.getLocationSource(),
            fallbackLatitude = if (isFallback) GeoDefaults.FALLBACK_LATITUDE else null,
            fallbackLongitude = if (isFallback) GeoDefaults.FALLBACK_LONGITUDE else null
        )
    }

    fun toLocationPayload(locationItem: LocationItem): LocationPayload {
        return LocationPayload(
            location = "${locationItem.latitude.toCoordinateString()},${locationItem.longitude.toCoordinateString()}",
            uniqueId = locationItem.id.toString(),
            time = DateTime(locationItem.time).toString("yyyy-MM-dd'T'HH:mm:ss.SSS"),
            nowTime = DateTime(locationItem.nowMillis).toString("yyyy-MM-dd'T'HH:mm:ss.SSS"),
            speedMph = locationItem.speed.toString(),
            accuracy = locationItem.accuracy.toString(),
            source = locationItem.source.toString(),
            fallbackLat = locationItem.fallbackLatitude?.toString(),
            fallbackLng = locationItem.fallbackLongitude?.toString()
        )
    }

    /**
     * `Locale.ROOT` keeps '.' as the decimal separator on every device, so the comma between
     * latitude and longitude stays unambiguous; 12.3456789 gives "12.345679".
     */
    private fun Double.toCoordinateString(): String = "%.6f".format(Locale.ROOT, this)
}
