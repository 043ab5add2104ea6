/*
 * Runs one step of a NativePlaylistZone's lifecycle on the main thread, chosen by an integer code
 * from the companion. START builds two players with paired video and image overlays and plays
 * index 0; STOP pauses both players and cancels their timers; RESUME replays the active slot and
 * reschedules its timers; RELEASE tears everything down. The end, error and timer codes, and any
 * unknown code, all advance through onItemEnded.
 */
package app.render

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.media3.exoplayer.ExoPlayer
import app.background.DeferredAction

/** Main-thread work of a [NativePlaylistZone], selected by [action]. */
internal class ZoneTask(
    private val zone: NativePlaylistZone,
    private val action: Int,
) : Runnable {
    override fun run() {
        when (action) {
            TASK_RELEASE -> {
                // Cancel all pending callbacks before releasing players
                zone.cancelAdvance(); zone.cancelPreload(); zone.cancelCommitTimeout()
                // The spare-slot action posted by START is removed, so it cannot run against
                // released players.
                zone.spareSlot?.let { zone.handler.removeCallbacks(it) }; zone.spareSlot = null
                zone.removePlayerListener(); zone.removePreloadListener()
                // While keepAwake is set, the host's resume is posted on the host's own handler;
                // clearing the flag keeps a second release from posting it again.
                if (zone.keepAwake) {
                    zone.host?.let { music -> music.handler.post { music.resume() } }
                    zone.keepAwake = false
                }
                // Both slots are stopped before their players are released, and the overlays are
                // detached only afterwards.
                zone.safeStop(ActiveSlot.A)
                zone.safeStop(ActiveSlot.B)
                zone.playerA.release()
                zone.playerB.release()
                // Remove the overlays from their parent
                for (v in listOf<View>(zone.viewA, zone.viewB, zone.imgA, zone.imgB)) {
                    (v.parent as? ViewGroup)?.removeView(v)
                }
                Log.i("NativePlaylistZone", "NativePlaylistZone ${zone.zoneId} released")
            }

            TASK_START -> {
                val handler = zone.handler
                val activity = zone.activity
                zone.playerA = ExoPlayer.Builder(activity).build()
                zone.playerB = ExoPlayer.Builder(activity).build()
                zone.viewA = zone.createPlayerView(zone.playerA, zone.overlayParent())
                zone.viewB = zone.createPlayerView(zone.playerB, zone.overlayParent())
                zone.imgA = zone.createImageView(zone.overlayParent())
                zone.imgB = zone.createImageView(zone.overlayParent())
                // Video overlays start transparent, image overlays hidden
                zone.viewA.alpha = 0f
                // Alpha 0 and INVISIBLE keep the video overlays laid out but unseen until a slot
                // is shown.
                zone.viewA.visibility = View.INVISIBLE
                zone.viewB.alpha = 0f
                zone.viewB.visibility = View.INVISIBLE
                zone.imgA.visibility = View.GONE
                zone.imgB.visibility = View.GONE
                zone.spareSlot?.let { handler.removeCallbacks(it) }
                // Any earlier spare-slot action is removed first, so only one DeferredAction is
                // pending, firing 30 s after start.
                zone.spareSlot = DeferredAction(4, zone).also { handler.postDelayed(it, 30_000L) }
                zone.playIndex(0)
            }

            TASK_STOP -> {
                zone.cancelAdvance(); zone.cancelPreload(); zone.cancelCommitTimeout()
                zone.playerFor(ActiveSlot.A).pause()
                zone.playerFor(ActiveSlot.B).pause()
            }

            TASK_RESUME -> {
                zone.playerFor(zone.activeSlot).play()
                // Only reschedule advance/preload if there are still items
                if (zone.items.isNotEmpty()) {
                    zone.scheduleAdvance(zone.items[zone.currentIndex].durationMs)
                    zone.schedulePreload(zone.items[zone.currentIndex].durationMs)
                }
            }

            TASK_ADVANCE_CALLBACK -> {
                // The fired timer's reference and deadline are cleared first, so cancelAdvance has
                // nothing left to remove; after release the item is not advanced.
                zone.advanceTask = null; zone.advanceDeadline = 0
                if (!zone.released) zone.onItemEnded()
            }

            TASK_ITEM_ENDED_INTERNAL -> {
                // No released check here: the end listener checks it before posting this code.
                zone.onItemEnded()
            }

            TASK_VIDEO_ERROR -> {
                zone.onItemEnded()
            }

            TASK_VIDEO_PREPARE_ERROR -> {
                zone.onItemEnded()
            }

            else -> {
                // Unknown codes are handled as an ended item.
                zone.onItemEnded()
            }
        }
    }

    companion object {
        /**
         * Each code is matched in run; any other value falls through to the else branch.
         */
        const val TASK_RELEASE = 0
        const val TASK_START = 1
        const val TASK_STOP = 2
        const val TASK_RESUME = 3
        const val TASK_ADVANCE_CALLBACK = 4
        const val TASK_ITEM_ENDED_INTERNAL = 5
        const val TASK_VIDEO_ERROR = 6
        const val TASK_VIDEO_PREPARE_ERROR = 7
    }
}
