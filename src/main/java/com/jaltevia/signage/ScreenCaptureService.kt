/*
 * Runs as a foreground service: onCreate registers a notification channel, starts in the
 * foreground and publishes itself through instance, and onDestroy withdraws it. capture suspends
 * the caller and posts a ScreenCaptureTask to the main looper with the continuation. Whatever
 * value later resumes that continuation is cast to Bitmap?.
 */
package com.jaltevia.signage

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.background.ScreenCaptureTask
import app.support.TaggedHolder
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Foreground service that captures the screen for the screenshot commands: PixelCopy of the
 * resumed activity's window, with the DrawBitmap fallback.
 */
class ScreenCaptureService : HiltScreenCaptureServiceBase() {
    lateinit var credentials: CredentialsRepository

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        val channel = PlatformCompat.createCaptureChannel()
        PlatformCompat.disableBadge(channel)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        // The channel is registered just above because startForeground rejects a notification
        // whose channel does not exist.
        startForeground(NOTIFICATION_ID, Notification.Builder(this, channel.id)
            .setContentTitle("Screen capture")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .build())
        instance = this
    }

    /**
     * START_STICKY asks the system to recreate the service if it kills it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Clears instance only if it still points to this service, so a newer service is not
        // unpublished.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** One capture of the current screen, or null when none could be made. */
    suspend fun capture(): Bitmap? = suspendCancellableCoroutine<Any?> { cont ->
        @Suppress("UNCHECKED_CAST")
        mainHandler.post(ScreenCaptureTask(cont as CancellableContinuation<Any?>, TaggedHolder(this, 0), this))
    } as Bitmap?

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface ScreenCaptureEntryPoint

    companion object {
        private const val NOTIFICATION_ID = 7101

        /**
         * Volatile because it is written here on the main thread and may be read from other
         * threads.
         */
        @JvmField
        @Volatile
        var instance: ScreenCaptureService? = null
    }
}
