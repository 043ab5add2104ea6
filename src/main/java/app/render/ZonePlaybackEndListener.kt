/*
 * Watches the zone's active ExoPlayer for the end of an item or a playback error, and in both
 * cases detaches itself and posts a ZoneTask to the zone's handler so the zone moves on via
 * onItemEnded. It fires at most once, and it clears zone.activeListener only while that still
 * points here.
 */
package app.render

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Fires when [bf] reaches STATE_ENDED during active video playback. */
internal class ZonePlaybackEndListener(
    private val bf: ExoPlayer,
    private val zone: NativePlaylistZone,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) {
            bf.removeListener(this)
            if (zone.activeListener === this) zone.activeListener = null
            if (!zone.released) zone.handler.post(ZoneTask(zone, ZoneTask.TASK_ITEM_ENDED_INTERNAL))
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        bf.removeListener(this)
        if (zone.activeListener === this) zone.activeListener = null
        Log.e("NativePlaylistZone", "Zone ${zone.zoneId} active-playback error: ${error.message}")
        // The failure is counted and lastError records the index that failed, before the zone
        // advances.
        zone.failureCount.incrementAndGet()
        zone.lastError = "video_playback_error:idx=${zone.currentIndex}"
        if (!zone.released) zone.handler.post(ZoneTask(zone, ZoneTask.TASK_VIDEO_ERROR))
    }
}
