package com.jaltevia.signage

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import util.ResultUtils

object DeviceHealthWatchdog {

    var socket: WebSocketConnection? = null

    @JvmField var engine: PlaybackEngine? = null
    /** Consecutive manifest failures. */
    @Volatile var consecutiveFailures = 0
    /** App context used to collect the health summary. */
    @Volatile var appContext: Context? = null

    /**
     * Holds at most the last 20 events; every access synchronizes on the list.
     */
    val events = mutableListOf<String>()

    @Volatile
    var watchdogJob: Job? = null

    /** Last time we detected a successful content sync. */
    @Volatile var lastCheckMillis = System.currentTimeMillis()

    /** A manifest poll reached the backend (200, 204 or 304): content is in sync again. */
    fun manifestSynced() {
        lastCheckMillis = System.currentTimeMillis()
        consecutiveFailures = 0
    }

    /** A manifest poll failed (an error status or no answer). */
    fun manifestFailed() {
        consecutiveFailures++
    }

    fun recordEvent(event: String) {
        synchronized(events) {
            events.add(event)
            // Drop the oldest entry so the list never grows past 20.
            if (events.size > 20) events.removeAt(0)
        }
        Log.i("DeviceHealthWatchdog", "Self-healing event: $event")
    }

    fun checkHealth() {
        val now = System.currentTimeMillis()
        val sinceMs = now - lastCheckMillis

        // Stall detection: if no content sync in the last 15 minutes, something is stuck.
        if (sinceMs > 900_000L) {
            val ctx = appContext
            // Falls back to "unavailable" with no context, and to "health_summary_unavailable" if
            // collection throws.
            val summary = if (ctx != null) {
                try {
                    val health = ResultUtils.collectHealth(ctx)
                    "mem=${health.optLong("memoryAvailableMb")}MB/${health.optLong("memoryTotalMb")}MB(${health.optInt("memoryUsedPct")}%) " +
                    "uptime=${health.optLong("uptimeHours")}h " +
                    "storage=${health.optDouble("storageFreeGb")}GB free"
                } catch (_: Exception) { "health_summary_unavailable" }
            } else "unavailable"
            Log.w("DeviceHealthWatchdog", "Content stall detected — ${sinceMs / 60_000}min — health: $summary")
            recordEvent("manifest_stall_recovery: ${sinceMs / 60_000}min | $summary")
            // Launch the stall recovery on the main dispatcher
            CoroutineScope(Dispatchers.Main).launch(block = WatchdogRefreshJob(2, null, 0) as suspend CoroutineScope.() -> Unit)
            // Resetting the timestamp means stall recovery fires at most once per 15 minutes, not
            // on every check.
            lastCheckMillis = now
        }

        // Five or more consecutive failures: launch the restart job.
        if (consecutiveFailures >= 5) {
            Log.e("DeviceHealthWatchdog", "WATCHDOG: $consecutiveFailures consecutive manifest failures — restarting app")
            recordEvent("app_restart: ${consecutiveFailures}_consecutive_failures")
            // Reset before launching, so the next check doesn't start another restart for the same
            // failures.
            consecutiveFailures = 0
            CoroutineScope(Dispatchers.Main).launch(block = WatchdogRefreshJob(2, null, 1) as suspend CoroutineScope.() -> Unit)
        }

        // WebSocket health: reconnect is automatic, just log for visibility.
        socket?.let { ws ->
            if (ws.state != ConnectionState.CONNECTED) {
                // Only logged; nothing is done here.
                Log.d("DeviceHealthWatchdog", "WS disconnected (watchdog note — reconnect is automatic)")
            }
        }
    }
}
