package com.jaltevia.signage

import android.content.Context
import android.util.Log
import androidx.work.Configuration
import com.jaltevia.signage.network.HttpClientProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import worker.LuminaWorkerFactory

/**
 * The application: the DI graph (HiltAppBase injects it before onCreate goes on), the static
 * application context that the network calls read, the resumed-activity reference that
 * ActivityTracker keeps, WorkManager's configuration with the injected worker factory, and the
 * start-up work.
 */
open class App : HiltAppBase(), Configuration.Provider {
    lateinit var workerFactory: LuminaWorkerFactory

    /** Start-up work that outlives no process: pins refresh and the background loops. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        registerActivityLifecycleCallbacks(ActivityTracker())
        // The graph has handed its credentials to the HTTP client; a paired device refreshes its
        // certificate pins (at most once a day).
        if (HttpClientProvider.credentials?.isPaired() == true) {
            appScope.launch {
                try {
                    refreshPins(this@App)
                } catch (e: Exception) {
                    Log.w("App", "Pin refresh failed: ${e.message}")
                }
            }
        }

        startBackgroundJobs()
    }

    /**
     * The background jobs: data-usage reporting, the periodic workers, log collection and the
     * health agent (see [BackgroundJobs]). Test applications override it with nothing: each test
     * starts what it tests.
     */
    open fun startBackgroundJobs() = BackgroundJobs.start(this)

    companion object {
        lateinit var appContext: Context

        /** The resumed activity (ActivityTracker keeps it), for screen capture. */
        @JvmField
        var currentActivityRef: java.lang.ref.WeakReference<android.app.Activity>? = null
    }
}
