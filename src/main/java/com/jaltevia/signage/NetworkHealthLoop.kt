/*
 * Runs a device service's background coroutine work: periodic watchdogs for backend reachability,
 * device health and state reconciliation, a heartbeat loop, one capped-backoff MQTT reconnect
 * step, command-queue processing, cache clearing and wall-sync video player setup. The looping
 * methods check the coroutine's active flag and suspend in delay, so cancelling the calling
 * coroutine ends them at the next wait. Most methods read or change state on the object passed in,
 * such as lastBackendContactAt on the service, reconnectAttempts on the MQTT client, and
 * wallSurface and wallSyncPlayer on the engine. The only state the class holds is afterHeartbeat,
 * which heartbeatLoop calls after each heartbeat.
 */
package com.jaltevia.signage

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.jaltevia.signage.cache.LuminaDatabase
import app.device.CacheCommandHandler
import app.device.CommandBus
import app.mdm.combine.enqueueCommands
import commands.PlaybackCommandHandler
import heartbeat.HeartbeatManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import app.mqtt.MqttDeviceClient
import org.json.JSONObject
import parsing.toCommandList
import app.cache.dao.TemplateCache

class NetworkHealthLoop {
    /** Run after each heartbeat of heartbeatLoop (DeviceCommandService: the proof-of-play upload). */
    var afterHeartbeat: suspend () -> Unit = {}

    /**
     * Every 15s, triggers recovery when the backend has not been reached for at least 60s
     * while the OS still reports a network with internet capability.
     */
    suspend fun networkWatchdog(service: DeviceCommandService) {
        Log.i("DeviceCommandService", "NetworkHealthWatchdog started (interval=15000ms, staleThreshold=60000ms)")
        while (currentCoroutineContext().isActive) {
            delay(15_000)
            try {
                val now = System.currentTimeMillis()
                // Example: last contact at 100_000 and a tick at 170_000 gives 70_000, which is at
                // least 60_000 and escalates; a tick at 150_000 gives 50_000 and does nothing.
                val backendStaleMs = now - service.lastBackendContactAt

                // A zero timestamp means no contact has been recorded yet, so the watchdog stays
                // quiet until the backend has been reached once.
                if (service.lastBackendContactAt != 0L && backendStaleMs >= 60_000L) {
                    val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // With no active network, caps is null and the tick takes the skip branch.
                    val caps = if (cm.activeNetwork != null) cm.getNetworkCapabilities(cm.activeNetwork) else null

                    // Only escalate when the OS reports a network with internet capability.
                    if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        Log.w("DeviceCommandService", "Watchdog: backend stale by ${backendStaleMs}ms with network available — triggering recovery")
                        service.triggerRecovery("watchdog")
                    } else {
                        Log.d("DeviceCommandService", "Watchdog: backend stale ${backendStaleMs}ms but no network — skipping")
                    }
                }
            } catch (e: Exception) {
                Log.e("DeviceCommandService", "Watchdog tick error (continuing): ${e.message}")
            }
        }
    }

    /** Enqueues commands pushed over the WebSocket, then processes pending ones. */
    suspend fun pushHandler(service: DeviceCommandService, json: JSONObject) {
        // Commands are enqueued first so that the processPending pass right after includes them.
        service.bus.enqueueCommands(json.toCommandList(), source = "ws_push")
        service.bus.processPending()
    }

    /** Runs a health check every 60s. */
    suspend fun deviceHealthWatchdog(deviceId: String) {
        Log.i("DeviceHealthWatchdog", "Watchdog started for device $deviceId")
        while (currentCoroutineContext().isActive) {
            delay(60_000)
            try {
                DeviceHealthWatchdog.checkHealth()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("DeviceHealthWatchdog", "Watchdog check error: ${e.message}")
            }
        }
    }

    /** Runs a state reconcile check every 5 minutes. */
    suspend fun reconcileLoop(context: Context) {
        Log.i("StateReconciler", "StateReconciler started")
        while (currentCoroutineContext().isActive) {
            delay(300_000)
            try {
                StateReconciler.reconcile(context)
            } catch (e: Exception) {
                Log.e("StateReconciler", "Reconcile check error: ${e.message}")
            }
        }
    }

    /** Deletes the command queue and all cached assets/playlists. */
    suspend fun clearPlaylistCache(context: Context) {
        // The three deletes run in order with no catch, so a failure skips the later ones and
        // propagates to the caller.
        val db = LuminaDatabase.getInstance(context)
        db.commandQueueDao().clearAll()
        db.playlistCacheDao().deleteItems(DeviceCredentials.deviceId() ?: "%")
        db.manifestDao().deleteAllAssetsForDevice(DeviceCredentials.deviceId() ?: "")
    }

    // ── clear_cache ───────────────────────────────────────────────────────────
    suspend fun clearCache(handler: CacheCommandHandler) {
        try {
            // A null, empty or whitespace-only id skips only the playlist delete; the template
            // cache is still cleared.
            val deviceId = handler.credentials.deviceId()?.trim()?.takeIf { it.isNotBlank() }
            if (deviceId != null) {
                LuminaDatabase.getInstance(handler.context).playlistCacheDao().deleteItems(deviceId)
                Log.i("CacheCommandHandler", "Playlist cache cleared for $deviceId")
            }
            // listFiles returns null when the directory is missing or unreadable, making this a
            // no-op; only direct entries are deleted.
            TemplateCache.cacheDir.listFiles()?.forEach { it.delete() }
            TemplateCache.prefs.edit().clear().apply()
            Log.i("TemplateCache", "TemplateCache cleared")
            Log.i("CacheCommandHandler", "Template cache cleared")
            // Reached only if every earlier step succeeded; any exception is logged and this
            // callback is skipped.
            handler.onCacheCleared()
        } catch (e: Exception) {
            Log.e("CacheCommandHandler", "clear_cache failed: ${e.message}", e)
        }
    }

    /** Processes pending commands and those due for retry. */
    suspend fun processPending(bus: CommandBus) {
        val pending = bus.queueDao().getPending()
        // The cutoff is 30 seconds before now; for example, at 100_000 the DAO receives 70_000.
        val retryable = bus.queueDao().getRetryable(System.currentTimeMillis() - 30_000)
        val all = pending + retryable
        if (all.isEmpty()) return

        Log.i("MDMCommandBus", "Processing ${all.size} command(s) (${pending.size} pending, ${retryable.size} retry)")
        // Commands run one at a time, pending ones first and then retryable ones, each awaited
        // before the next.
        for (cmd in all) bus.executeCommand(cmd)
    }

    // ── Media3 ────────────────────────────────────────────────────────────────

    suspend fun showWallSync(handler: PlaybackCommandHandler, folderPath: String?, loopCount: Int) {
        // A null path throws here, before any engine state is touched.
        folderPath!!
        val engine = handler.controller.engine ?: return
        // The previous wall-sync session is stopped before its surface and player fields are
        // replaced.
        engine.stopWallSync()

        val sv = SurfaceView(engine.activity)
        sv.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        engine.wallSurface = sv
        // The attach is posted to the main thread because view changes must run there, so it may
        // happen after this method returns.
        android.os.Handler(android.os.Looper.getMainLooper()).post { engine.attachWallSurface(sv) }

        val player = ExoPlayer.Builder(engine.activity).build()
        player.setVideoSurfaceView(sv)
        // A loopCount of 0 repeats the item forever; any other value plays it once.
        player.repeatMode = if (loopCount == 0) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        // The player is only prepared here; playback starts once playWhenReady is set true.
        player.playWhenReady = false
        player.setMediaItem(MediaItem.fromUri(folderPath))
        player.prepare()
        engine.wallSyncPlayer = player
        Log.i("LuminaEngine", "Wall sync player prepared: $folderPath loopCount=$loopCount")
    }

    // ── MQTT ──────────────────────────────────────────────────────────────────

    suspend fun reconnectLoop(client: MqttDeviceClient) {
        // Backoff doubles per attempt: 0 gives 1000ms, 3 gives 8000ms, and 5 or more gives
        // 32000ms, capped to 30000ms; the inner cap keeps the shift at 5 or less.
        val delayMs = minOf(1000L shl minOf(client.reconnectAttempts, 5), 30_000L)
        Log.d("MqttDeviceClient", "Reconnect #${client.reconnectAttempts + 1} in ${delayMs}ms")
        delay(delayMs)
        if (currentCoroutineContext().isActive) {
            client.reconnectAttempts++
            client.connectToBroker()
        }
    }

    suspend fun heartbeatLoop(manager: HeartbeatManager) {
        Log.i("HeartbeatManager", "HeartbeatManager started")
        while (currentCoroutineContext().isActive) {
            // sendHeartbeat returns the wait before the next heartbeat; because afterHeartbeat
            // runs before that wait, a slow hook delays the next heartbeat.
            val intervalMs = manager.sendHeartbeat()
            afterHeartbeat()
            delay(intervalMs)
        }
    }
}
