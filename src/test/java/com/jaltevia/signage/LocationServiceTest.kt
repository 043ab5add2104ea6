/*
 * Creates LocationService under Robolectric and checks that it runs in the foreground with a
 * notification on the "lumina_location" channel. It also checks that a fix passed to
 * LocationUpdateCallback is kept in LocationService's class-level latitude and longitude.
 */
package com.jaltevia.signage

import android.location.Location
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class LocationServiceTest {
    @Test
    fun theForegroundServiceKeepsTheLatestFix() {
        val service = Robolectric.buildService(LocationService::class.java).create().get()
        assertEquals("lumina_location", shadowOf(service).lastForegroundNotification.channelId)
        // The callback is built on its own rather than taken from the service, yet the fix is read
        // back through LocationService, so the two share that state.
        LocationUpdateCallback().onLocationResult(LocationResult.create(listOf(Location("fused").apply {
            latitude = 52.37; longitude = 4.89
        })))
        // A delta of 0.0 requires the exact coordinates.
        assertEquals(52.37, LocationService.latitude!!, 0.0)
        assertEquals(4.89, LocationService.longitude!!, 0.0)
    }
}
