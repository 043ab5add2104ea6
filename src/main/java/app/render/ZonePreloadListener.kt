/*
 * Observes the player preloading item index: READY is only logged, while an error resets
 * preloadedIndex to -1 so no index counts as preloaded. The listener never removes itself.
 */
package app.render

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/** Preload readiness — logs readiness and clears [NativePlaylistZone.preloadedIndex] on error. */
internal class ZonePreloadListener(
    private val zone: NativePlaylistZone,
    private val index: Int,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) {
            Log.d("NativePlaylistZone", "Zone ${zone.zoneId}: preload READY for idx=$index")
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("NativePlaylistZone", "Zone ${zone.zoneId}: preload error for idx=$index: ${error.message}")
        // Reset even if preloadedIndex has since moved to another index.
        zone.preloadedIndex = -1
    }
}
