package app.render

import kotlinx.coroutines.launch

/**
 * Music around the content on screen, run on the music zone's handler. Kind 1: a video started, so
 * the music is held. Any other kind: the video is over, so the held music fades back in, or the slot
 * that became due meanwhile starts.
 */
class MusicZoneRunnable(private val zone: MusicZone, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 1) {
            zone.contentActive = true
            zone.pause()
            return
        }
        zone.contentActive = false
        val slot = zone.activeSlot ?: return
        val player = zone.player ?: return
        if (player.isPlaying) return
        if (player.currentMediaItem?.mediaId == slot.trackUrl) {
            zone.resume()
        } else {
            zone.scope.launch { zone.startSlotInternal(slot, isJoinMidWindow = false) }
        }
    }
}
