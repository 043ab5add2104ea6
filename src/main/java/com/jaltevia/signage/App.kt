package com.jaltevia.signage

import android.app.Application
import android.content.Context

/**
 * Minimal form of the application class (issue 12 completes it): the static application
 * context that the network calls read.
 */
open class App : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext

        // ── Background jobs (issue 10) ────────────────────────────────────────────────────
        startBackgroundJobs()
        // ── end of background jobs ────────────────────────────────────────────────────────
    }

    /**
     * Issue 10: data-usage reporting, the periodic workers, log collection and the health agent
     * (see [BackgroundJobs]). Test applications override it with nothing: each test starts what it
     * tests.
     */
    open fun startBackgroundJobs() = BackgroundJobs.start(this)

    companion object {
        lateinit var appContext: Context

        /** The resumed activity (ActivityTracker keeps it), for screen capture. */
        @JvmField
        var instance: java.lang.ref.WeakReference<android.app.Activity>? = null

        /** [instance] under the name the DrawBitmap capture reads. */
        val currentActivityRef: java.lang.ref.WeakReference<android.app.Activity>? get() = instance
    }
}
