/*
 * Runs one of three periodic jobs on a zone, chosen by kind, and re-posts itself on that zone's
 * handler so it repeats. Kind 3 re-evaluates a music schedule every 60 s. Kind 4 logs a playlist
 * heartbeat every 30 s until the zone is released. Kind 8 fetches weather every 30 minutes while
 * the zone is not stopped. Any other kind does nothing and is not re-posted.
 */
package app.background

import android.os.SystemClock
import android.util.Log
import app.render.MusicZone
import app.render.NativePlaylistZone
import app.zone.WeatherZone

class DeferredAction(val kind: Int, val target: Any) : Runnable {

    override fun run() {
        when (kind) {
            3 -> {
                val zone = target as MusicZone
                zone.evaluateSchedule()
                // Re-posted unconditionally, so this loop only ends if the runnable is removed
                // from the handler.
                zone.handler.postDelayed(this, 60_000)
            }
            4 -> {
                val zone = target as NativePlaylistZone
                // Returning before the re-post ends the heartbeat loop for good.
                if (zone.released) return
                val now = SystemClock.uptimeMillis()
                // A deadline of 0 or less means none is set and is logged as a dash. For example,
                // deadline 12000 with now 10000 logs "2000ms".
                val advanceRemaining = if (zone.advanceDeadline > 0L) zone.advanceDeadline - now else null
                val preloadRemaining = if (zone.preloadDeadline > 0L) zone.preloadDeadline - now else null
                Log.d(
                    "NativePlaylistZone",
                    "Zone ${zone.zoneId} heartbeat: idx=${zone.currentIndex}/${zone.items.size} advanceIn=${advanceRemaining?.let { "${it}ms" } ?: "—"} preloadIn=${preloadRemaining?.let { "${it}ms" } ?: "—"} preloadedIdx=${zone.preloadedIndex} activeSlot=${zone.activeSlot} musicDucked=${zone.keepAwake}",
                )
                zone.handler.postDelayed(this, 30_000)
            }
            8 -> {
                val zone = target as WeatherZone
                // Once stopped, it neither fetches nor re-posts, so the loop ends.
                if (!zone.stopped) {
                    zone.fetchWeather()
                    zone.handler.postDelayed(this, 30 * 60 * 1000L)
                }
            }
        }
    }
}
