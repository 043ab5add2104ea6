/*
 * Copies the newest fix of each result into LocationService's shared latitude and longitude,
 * overwriting the earlier values; a result without a last location changes nothing.
 */
package com.jaltevia.signage

import android.util.Log
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

/**
 * Location listener — stores the latest fix in [LocationService].
 */
class LocationUpdateCallback : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        val loc = result.lastLocation ?: return
        LocationService.latitude  = loc.latitude
        LocationService.longitude = loc.longitude
        Log.d("LocationService", "Location fix: ${loc.latitude}, ${loc.longitude} acc=${loc.accuracy}m")
    }
}
