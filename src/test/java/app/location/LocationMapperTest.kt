/*
 * Maps a fixed Android location fix through the application's locationMapper into a LocationItem
 * and then into its upload payload. The source and the fallback coordinates follow the global
 * GeoDefaults.locationState, which each test sets. An idle state gives source "Phone" and no
 * fallback latitude. A connected adapter gives the flavor's name and adds the GeoDefaults fallback
 * coordinates to the payload. A fix without speed and accuracy maps both to -1.
 */
package app.location

import android.location.Location
import com.ut.eld.App
import connection.ConnectionState
import core.BuildFlavor
import geo.GeoDefaults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** An Android location fix to a LocationItem and its upload payload. */
@RunWith(RobolectricTestRunner::class)
class LocationMapperTest {
    private val app = RuntimeEnvironment.getApplication() as App

    /**
     * Speed and accuracy are set only when withSpeed is true, so the other fix has neither.
     */
    private fun fix(withSpeed: Boolean) = Location("gps").apply {
        latitude = 41.5
        longitude = -87.25
        time = 1_700_000_000_000
        if (withSpeed) {
            speed = 20f
            accuracy = 4.5f
        }
    }

    @Test
    fun `a fix with speed maps with driver, times and source`() {
        app.sessionDataUseCase.setDriverId(101)
        // With the idle state, the source is "Phone" and no fallback latitude is added.
        GeoDefaults.locationState = ConnectionState.Idle(BuildFlavor.None)
        val item = app.locationMapper.toLocationItem(fix(withSpeed = true))
        assertEquals(listOf(101L, 20f, 4.5f, "Phone"), listOf(item.driverId, item.speed, item.accuracy, item.source))
        assertNull(item.fallbackLatitude)
        val payload = app.locationMapper.toLocationPayload(item)
        // Coordinates are written with six decimals, separated by a comma.
        assertEquals("41.500000,-87.250000", payload.location)
        assertEquals(listOf("20.0", "4.5", "Phone", "0"), listOf(payload.speedMph, payload.accuracy, payload.source, payload.uniqueId))
    }

    @Test
    fun `a fix without speed gives -1, and a connected adapter adds fallback coordinates`() {
        // A connected IOSiX adapter makes the source "IOSiX".
        GeoDefaults.locationState = ConnectionState.Connected(BuildFlavor.IOSiX, "360")
        try {
            val item = app.locationMapper.toLocationItem(fix(withSpeed = false))
            assertEquals(listOf(-1f, -1f, "IOSiX"), listOf(item.speed, item.accuracy, item.source))
            val payload = app.locationMapper.toLocationPayload(item)
            assertEquals(GeoDefaults.FALLBACK_LATITUDE.toString() to GeoDefaults.FALLBACK_LONGITUDE.toString(), payload.fallbackLat to payload.fallbackLng)
        } finally {
            // locationState is global, so it is set back to idle even when an assertion fails.
            GeoDefaults.locationState = ConnectionState.Idle(BuildFlavor.None)
        }
    }
}
