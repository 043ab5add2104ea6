package app.render

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Watches the slot player of the item shown: its end, or an error, completes the item. */
internal class SlotPlaybackListener(
    private val player: ExoPlayer,
    private val media: ZoneMediaViews,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            player.removeListener(this)
            media.onComplete?.invoke()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("MediaZone", "Playback error: ${error.message} — skipping item")
        player.removeListener(this)
        media.onComplete?.invoke()
    }
}
