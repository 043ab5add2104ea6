/*
 * Waits for a player being prepared inline to reach READY, then detaches itself, clears
 * zone.preloadListener if it still refers to this listener, and runs onReady once. On error it
 * detaches the same way, counts the failure, records lastError with the current index and, unless
 * the zone is released, posts TASK_VIDEO_PREPARE_ERROR.
 */
package app.render

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Fires when [bf] reaches STATE_READY during inline preparation before crossfade. */
internal class ZonePrepareListener(
    private val bf: ExoPlayer,
    private val zone: NativePlaylistZone,
    private val onReady: () -> Unit,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) {
            // Detaching before onReady keeps a later READY on the same player from running onReady
            // again.
            bf.removeListener(this)
            if (zone.preloadListener === this) zone.preloadListener = null
            onReady()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        bf.removeListener(this)
        if (zone.preloadListener === this) zone.preloadListener = null
        Log.e("NativePlaylistZone", "Zone ${zone.zoneId} inline-prepare error: ${error.message}")
        zone.failureCount.incrementAndGet()
        zone.lastError = "video_prepare_error:idx=${zone.currentIndex}"
        if (!zone.released) zone.handler.post(ZoneTask(zone, ZoneTask.TASK_VIDEO_PREPARE_ERROR))
    }
}
