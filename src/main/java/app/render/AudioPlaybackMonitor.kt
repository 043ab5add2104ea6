/*
 * Reports whether any media-usage playback besides the owner's own player is active, by counting
 * playback configurations on each change and posting the result to the owner's handler.
 */
package app.render

import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.util.Log

/** Watches media playback by other apps and reports it to the MusicZone. */
class AudioPlaybackMonitor(private val owner: MusicZone) : AudioManager.AudioPlaybackCallback() {

    override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>) {
        if (owner.suspended) return

        // Count active USAGE_MEDIA playbacks (includes our ExoPlayer)
        val mediaPlayers = configs.filter {
            it.audioAttributes.usage == android.media.AudioAttributes.USAGE_MEDIA
        }

        val totalCount = mediaPlayers.size
        val ourPlaying = owner.player?.isPlaying == true
        // When our player is playing it is taken to be one of the counted configurations, so two
        // media playbacks with ours playing give one external and hasExternal true.
        val externalCount = if (ourPlaying) totalCount - 1 else totalCount
        val hasExternal = externalCount > 0

        Log.d("MusicZone", "AudioPlaybackCallback: total=$totalCount ourPlaying=$ourPlaying externalActive=$hasExternal contentIsActive=${owner.contentActive}")

        // The decision is queued on the owner's handler rather than acted on inside the callback.
        owner.handler.post {
            owner.handleExternalAudioChange(hasExternal)
        }
    }
}
