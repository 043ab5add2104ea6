package app.render

import android.util.Log
import androidx.media3.exoplayer.ExoPlayer

/**
 * Lazy initializer for the media zone's players, player views and image views,
 * selected by [kind].
 */
internal class MediaZoneSupplier(private val zone: ZoneMediaViews, private val kind: Int) : () -> Any {
  /**
   * Kinds 0 and 1 each build a new ExoPlayer. Kinds 2 and 3 bind a player view to the primary or
   * secondary player. Any other kind yields an image view.
   */
  override operator fun invoke(): Any {
    return when (kind) {
      // Players for both slots.
      0, 1, -> ExoPlayer.Builder(zone.activity).build().also {
          Log.d("MediaZone", "ExoPlayer created")
         }

      // Player views, one per slot; everything else is an image view.
      2 -> zone.createPlayerView(zone.primaryPlayer)
      3 -> zone.createPlayerView(zone.secondaryPlayer)
      else -> zone.createImageView()
    }
  }
}
