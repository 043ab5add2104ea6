package com.jaltevia.signage

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.health.DeviceHealthAgent
import com.jaltevia.signage.logging.EntryPoints
import dagger.hilt.android.EntryPointAccessors
import datausage2.DataUsageSubmitter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import worker.LuminaWorkerFactory

/**
 * The background jobs that App starts once per process: the data-usage loop, the periodic
 * WorkManager work (proof of play, health report, asset clean-up, log upload), log collection
 * into the DI graph's LogManager, and the health agent, which joins the player's engine when the
 * player screen is created. The health watchdog, command poll, state reconcile and heartbeat loops
 * run in DeviceCommandService.
 */
object BackgroundJobs {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun start(app: Application) {
        if (DataUsageSubmitter.sharedJob?.isActive != true) {
            DataUsageSubmitter.sharedJob = scope.launch { runDataUsageSubmitter(app) }
        }
        LuminaWorkerFactory.schedule(app, DeviceStateStore(app))
        EntryPointAccessors.fromApplication(app, EntryPoints.LogUploaderEntryPoint::class.java)
            .logUploader().logManager.start()
        app.registerActivityLifecycleCallbacks(HealthAgentStarter(app))
    }

    /** Starts the health agent on the engine of each player screen that is created. */
    class HealthAgentStarter(private val app: Application) : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (activity is MainActivity) DeviceHealthAgent.start(app, activity.playbackEngine, scope)
        }
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
