/*
 * Keeps a foreground service subscribed to the fused location provider. onCreate creates the
 * notification channel, posts the foreground notification on it, then requests balanced-power
 * updates delivered to one LocationUpdateCallback on the main looper. onDestroy removes that same
 * callback. The companion's volatile latitude and longitude are static fields that any thread can
 * read.
 */
package com.jaltevia.signage

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/** Foreground service keeping the device's latest location fix for reporting. */
class LocationService : HiltLocationServiceBase() {
    /**
     * One instance for the service's life, so removeLocationUpdates in onDestroy unsubscribes
     * exactly the listener that was registered.
     */
    private val callback = LocationUpdateCallback()

    @SuppressLint("MissingPermission")
    override fun onCreate() {
        super.onCreate()
        val channel = PlatformCompat.createLocationChannel()
        PlatformCompat.setLocationDescription(channel)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        startForeground(NOTIFICATION_ID, Notification.Builder(this, channel.id)
            .setContentTitle("Location")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .build())
        // A failed request, such as a SecurityException when location permission is missing, is
        // logged, and the service stays in the foreground without updates.
        try {
            LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(
                LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, UPDATE_MS).build(),
                callback, Looper.getMainLooper())
        } catch (e: Exception) {
            Log.w("LocationService", "Location updates unavailable: ${e.message}")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(callback)
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 7102
        /**
         * 5 × 60,000 ms = 300,000 ms, so one update is requested every five minutes.
         */
        private const val UPDATE_MS = 5 * 60_000L

        @JvmField @Volatile var latitude: Double? = null
        @JvmField @Volatile var longitude: Double? = null
    }
}
