/*
 * Runs the timed start of a wall sync session for SyncPlayHandler. It waits until the agreed start
 * time, starts the pre-buffered player on the main thread, then builds a position report every 5
 * seconds while the session stays active.
 */
package app.device

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val TAG = "SyncPlayHandler"

internal suspend fun SyncPlayHandler.SyncStartAction(delayMs: Long, sourceTag: String, startAtUnixMs: Long, wallId: String, sessionId: String) {
    // delayMs is startAtUnixMs minus the local clock. For example, -250 means the start is 250 ms
    // late, and playback begins at once.
    if (delayMs > 0) {
        Log.i(TAG, "Wall sync: waiting ${delayMs}ms until startAtUnixMs")
        delay(delayMs)
    } else {
        Log.w(TAG, "Wall sync: startAtUnixMs already passed by ${-delayMs}ms — starting immediately")
    }
    withContext(Dispatchers.Main) {
        player.play()
    }
    Log.i(TAG, "Wall sync: playback started at ${System.currentTimeMillis()} (target: $startAtUnixMs)")

    // tickJob is set only after play starts, which lets stopSync tell a session still waiting for
    // its start from one already playing.
    tickJob = scope.launch(Dispatchers.IO) {
        while (active.get()) {
            delay(5000)
            // The flag is checked again after the wait, so no report is built once stopWallMode
            // has cleared it.
            if (!active.get()) break
            try {
                val msg = JSONObject().apply {
                    put("type", "sync_drift")
                    put("wallId", wallId)
                    put("sessionId", sessionId)
                    put("source", sourceTag)
                    put("positionMs", player.getTimeMs())
                    put("isPlaying", player.getIsPlaying())
                    put("reportedAtUnixMs", System.currentTimeMillis())
                }
                publishDrift(wallId, msg)
            } catch (e: Exception) {
                Log.e(TAG, "Drift report failed: ${e.message}")
            }
        }
    }
}
