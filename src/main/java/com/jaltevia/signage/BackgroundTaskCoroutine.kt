/*
 * Wraps background jobs as suspend functions that callers launch in their own coroutines. Each one
 * hands its work to another object, and only the health loop repeats until its scope stops being
 * active.
 */
package com.jaltevia.signage

import android.content.Context
import android.util.Log
import com.jaltevia.signage.network.HttpClientProvider
import app.device.CommandBus
import app.health.DeviceHealthAgent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun refreshPins(app: App) {
    HttpClientProvider.refreshPinsFromBackend(app.applicationContext)
}

internal suspend fun runDataUsageSubmitter(context: Context) {
        Log.i("DataUsageSubmitter", "DataUsageSubmitter starting")
        datausage2.DataUsageSubmitter.runCycle(context)
    }

internal suspend fun runHealthLoop(scope: CoroutineScope) {
        while (scope.isActive) {
            try {
                DeviceHealthAgent.assessDevice()
            } catch (t: Throwable) {
                Log.e("DeviceHealthAgent", "Tick failed (continuing): ${t.message}", t)
            }
            // delay suspends between ticks and returns early by throwing if the coroutine is
            // cancelled.
            delay(DeviceHealthAgent.cadenceMs)
        }
    }

internal suspend fun captureScreen(service: ScreenCaptureService): Any? = service.capture()

internal suspend fun recoverStuckCommands(bus: CommandBus) {
        val stuck = bus.queueDao().getStuckExecuting()
        // Reset is called only when getStuckExecuting returns rows. trimCompleted runs on every
        // call.
        if (stuck.isNotEmpty()) {
            Log.w("MDMCommandBus", "Recovering ${stuck.size} command(s) stuck in EXECUTING from previous run")
            bus.queueDao().resetStuckExecuting()
        }
        bus.queueDao().trimCompleted()
    }
