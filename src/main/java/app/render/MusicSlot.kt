/*
 * Holds one scheduled music track with its time window, active days and start delay, and builds
 * the player's MediaItem for it.
 */
package app.render

import android.net.Uri
import androidx.media3.common.MediaItem

/** Runtime representation of a schedule slot with active days. */
data class MusicSlot(
    val trackUrl: String,
    val trackName: String,
    val trackSize: Long?,
    val startTime: String,
    val endTime: String,
    val activeDays: List<Int>,
    val startDelayMs: Long = 0L,
) {
    /**
     * The media id is always trackUrl, even when the given uri points somewhere else, such as a
     * local copy.
     */
    fun toMediaItem(uri: Uri): MediaItem =
        MediaItem.Builder().setUri(uri).setMediaId(trackUrl).build()

    companion object {
        const val FADE_IN_MS = 2_000L
    }
}
