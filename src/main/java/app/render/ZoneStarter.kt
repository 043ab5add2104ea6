/*
 * Creates one muted, repeating video zone. It builds a player for a local file and inflates a
 * player view, sized and offset by the given margins, inside the controller's container. It then
 * attaches the view and records both player and view under the zone id. The run is skipped when
 * that id already has a player, so repeated starts do not stack views. After ZoneAction clears
 * both maps, the same id can start again.
 */
package app.render

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.jaltevia.signage.R

internal class ZoneStarter(
    private val controller: ZoneHost2,
    private val zoneId: String,
    private val left: Int,
    private val top: Int,
    private val width: Int,
    private val height: Int,
    private val uri: String,
) : Runnable {
    override fun run() {
        with(controller) {
            // A duplicate id returns early and leaves the existing player and view untouched.
            if (zoneMap.containsKey(zoneId)) {
                Log.d("VideoZone", "Zone $zoneId already playing — skipping")
                return
            }

            Log.i("VideoZone", "VideoZone $zoneId: ($left,$top) ${width}x${height} ← $uri")

            val layoutParams = FrameLayout.LayoutParams(width, height).apply {
                leftMargin = left
                topMargin = top
            }

            val exoPlayer: ExoPlayer = ExoPlayer.Builder(activity).build().apply {
                repeatMode = Player.REPEAT_MODE_ALL
                volume = 0f
                addListener(ZonePlaybackListener(zoneId))
                // The uri is treated as a file path and given the file scheme prefix.
                setMediaItem(MediaItem.fromUri("file://$uri"))
                prepare()
                playWhenReady = true
            }
            val playerView = LayoutInflater.from(activity)
                .inflate(R.layout.view_texture_player, container, false) as PlayerView
            playerView.apply {
                this.layoutParams = layoutParams
                useController = false
                setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                setShutterBackgroundColor(Color.BLACK)
                setBackgroundColor(Color.BLACK)
                visibility = View.VISIBLE
                player = exoPlayer
            }

            container.addView(playerView)

            // Both maps are filled under the same key, so destroy can release each player and
            // remove its view.
            zoneMap[zoneId] = exoPlayer
            itemMap[zoneId] = playerView
            Log.i("VideoZone", "VideoZone $zoneId started")
        }
    }
}
