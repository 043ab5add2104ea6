/*
 * Player listener that only logs playback errors with its zone id; other callbacks keep
 * Player.Listener's empty defaults.
 */
package app.render

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * Player listener for zone playback events.
 */
class ZonePlaybackListener(private val zoneId: String) : Player.Listener {
  override fun onPlayerError(error: PlaybackException) {
    Log.e("VideoZone", "Zone $zoneId playback error: ${error.message}")
  }
}
