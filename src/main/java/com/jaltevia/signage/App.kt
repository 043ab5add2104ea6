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
    }

    companion object {
        lateinit var appContext: Context

        /** The resumed activity (ActivityTracker keeps it), for screen capture. */
        @JvmField
        var instance: java.lang.ref.WeakReference<android.app.Activity>? = null

        /** [instance] under the name the DrawBitmap capture reads. */
        val currentActivityRef: java.lang.ref.WeakReference<android.app.Activity>? get() = instance
    }
}
