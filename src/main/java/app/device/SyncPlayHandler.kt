package app.device

import android.util.Log
import com.jaltevia.signage.DeviceSettings
import com.jaltevia.signage.PlaybackEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

private const val TAG = "SyncPlayHandler"

/**
 * Holds at most one wall-sync session; each sync_play replaces the previous one.
 */
class SyncPlayHandler(
    private val _deviceStateStore: DeviceSettings,
    internal val scope: CoroutineScope,
    internal val player: PlaybackEngine,
) {

    @Volatile private var currentWallId: String? = null
    
    @Volatile
    internal var startAtUnixMs: Long = 0L

    internal val active = AtomicBoolean(false)

    internal var tickJob: Job? = null
    private var preloadJob: Job? = null

    /**
     * Handle a sync_play command.
     */
    suspend fun handleSyncPlay(data: JSONObject, source: String) {
        // wallId, tileUrl and startAtUnixMs are required, and a missing one throws JSONException
        // before any state changes. sessionId defaults to "".
        val wallId = data.getString("wallId")
        val sessionId = data.optString("sessionId", "")
        val tileUrl = data.getString("tileUrl")
        val startAtUnixMs = data.getLong("startAtUnixMs")
        val loopCount = data.optInt("loopCount", 0)

        Log.i(TAG, "sync_play received: wall=$wallId, startAtUnixMs=$startAtUnixMs, tile=$tileUrl")

        // Clear any existing sync playback (e.g. from a previous wall)
        stopWallMode("superseded_by_new_command")

        currentWallId = wallId
        this.startAtUnixMs = startAtUnixMs
        active.set(true)

        // Record wall mode state
        _deviceStateStore.currentWallId = wallId
        Log.i("DeviceStateStore", "Entered wall mode: wallId=$wallId")

        // Pre-buffer: load first video immediately in muted mode
        withContext(Dispatchers.Main) {
            // The tile is loaded and paused on the main thread so play() at the start time does
            // not wait for loading.
            player.playMedia(tileUrl, muted = true, contentDurationOverride = null)
            player.pause()
        }
        Log.i(TAG, "Pre-buffering tile: $tileUrl")

        // This is computed after pre-buffering, so buffering time comes out of the wait. For
        // example, a start 2000 ms ahead with 300 ms of buffering gives delayMs 1700.
        val delayMs = startAtUnixMs - System.currentTimeMillis()
        preloadJob = scope.launch {
            this@SyncPlayHandler.SyncStartAction(delayMs, source, startAtUnixMs, wallId, sessionId)
        }
    }

    /**
     * Stop wall/sync-play mode, e.g. when a new command arrives.
     * Safe to call when not active (no-op).
     */
    fun stopWallMode(reason: String) {
        // getAndSet lets only one caller run the teardown; a concurrent or repeated call sees
        // false and returns.
        if (!active.getAndSet(false)) return

        preloadJob?.cancel()
        preloadJob = null

        tickJob?.cancel()
        tickJob = null

        val wid = currentWallId
        currentWallId = null

        // Clear startAtUnixMs
        startAtUnixMs = 0L

        // Clear wall mode state
        val prevWall = _deviceStateStore.currentWallId
        _deviceStateStore.currentWallId = null
        Log.i("DeviceStateStore", "Exited wall mode (was: $prevWall)")

        Log.i(TAG, "Sync playback stopped: wall=$wid, reason=$reason")
    }

    /** sync_stop (main thread): wall mode ends, the wall player stops, and the zones and music held for a start that has not come play on. */
    fun stopSync() {
        val held = active.get() && tickJob == null
        stopWallMode("sync_stop")
        player.activeEngine?.stopWallSync()
        if (held) player.resume()
    }

    /** True while a wall session is active; driftReport runs while it stays true. */
    internal val running: AtomicBoolean get() = active

    /** Pauses the wall player when drift is past recovery; the next sync_play starts it again. */
    fun pauseWall() {
        player.activeEngine?.wallSyncPlayer?.pause()
        Log.i(TAG, "Wall sync player paused (awaiting re-sync)")
    }

    internal fun publishDrift(wallId: String, report: JSONObject) {
        // Direct MQTT publish is not wired; the report is only logged.
        try {
            val topic = "lumina/walls/$wallId/drift"
            Log.d(TAG, "Drift report (no direct MQTT): $report")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to publish drift report: ${e.message}")
        }
    }
}
