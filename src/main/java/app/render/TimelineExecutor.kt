package app.render

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.jaltevia.signage.PlaybackCallback
import com.jaltevia.signage.PlaylistItem
import java.time.Instant
import app.manifest.DeviceManifest
import app.manifest.ManifestItem
import app.manifest.ManifestWindow

class TimelineExecutor {

    /**
     * All advance and check runnables run on the main thread.
     */
    val handler = Handler(Looper.getMainLooper())
    var manifest: DeviceManifest? = null
    var windowIndex = 0
    var itemIndex = 0
    var playing = false

    /** Listener fired when the executor moves to a new item to play. */
    var onItemChange: ((ManifestItem, DeviceManifest) -> Unit)? = null
    var onComplete: (() -> Unit)? = null
    var outputSurface: PlaybackCallback? = null
    var advanceRunnable: Runnable? = null
    var checkRunnable: Runnable? = null

    /** Plays one item now, outside the manifest, for its duration; then the timeline goes on. */
    var onPlayItem: ((PlaylistItem) -> Unit)? = null

    fun playItem(item: PlaylistItem) {
        cancelScheduledAdvance()
        onPlayItem?.invoke(item)
        advanceRunnable = Runnable { advance() }.also { handler.postDelayed(it, item.durationSec * 1000L) }
    }

    fun stop() {
        playing = false
        cancelScheduledAdvance()
        checkRunnable?.let { handler.removeCallbacks(it) }
        checkRunnable = null
        // Clearing manifest turns any advance or check that is still pending into a no-op.
        manifest = null
        Log.d(TAG, "Timeline stopped")
    }

    fun playCurrentItem() {
        val m = manifest ?: return
        val w = findActiveWindow(m)
        if (w == null) {
            Log.d(TAG, "No active window — idle")
            onComplete?.invoke()
            return
        }

        val items = w.items
        if (items.isEmpty()) {
            Log.w(TAG, "Active window '${w.id}' has no items — idle")
            onComplete?.invoke()
            return
        }

        // Clamp index to valid range
        itemIndex = itemIndex.coerceIn(0, items.lastIndex)
        val item = items[itemIndex]

        Log.d(TAG, "Playing item [$itemIndex/${items.size}] assetId=${item.assetId} type=${item.type} dur=${item.durationSec}s")

        onItemChange?.invoke(item, m)

        // Schedule next item after durationSec
        val durationMs = item.durationSec.toLong() * 1000L
        // Only one advance may be pending, or items would be skipped.
        cancelScheduledAdvance()
        advanceRunnable = Runnable { advance() }.also { handler.postDelayed(it, durationMs) }
    }

    /**
     * Advance to the next item in the current window.
     * If window finishes and loop=true, wrap to item 0.
     * If window finishes and loop=false, call onComplete.
     */
    fun advance() {
        val m = manifest ?: return

        val w = findActiveWindow(m)
        if (w != null) {
            val items = w.items
            // A window without items has nothing to advance to; playCurrentItem goes idle for it.
            if (items.isEmpty()) return playCurrentItem()
            if (w.loop) {
                // Wraps to the first item; with 3 items, index 2 goes to 0.
                itemIndex = (itemIndex + 1) % items.size
            } else {
                // Past the last item nothing is rescheduled, so playback stays idle until another
                // call.
                itemIndex++
                if (itemIndex >= items.size) {
                    Log.i(TAG, "Window '${w.id}' completed (no loop) — idle")
                    onComplete?.invoke()
                    return
                }
            }
            playCurrentItem()
        } else {
            // No active window at all — enter idle mode
            onComplete?.invoke()
        }
    }

    fun cancelScheduledAdvance() {
        advanceRunnable?.let { handler.removeCallbacks(it) }
        advanceRunnable = null
    }

    /**
     * Schedule the next check at the nearest upcoming window start or end.
     */
    fun scheduleNextCheck() {
        checkRunnable?.let { handler.removeCallbacks(it) }
        checkRunnable = null

        val m = manifest ?: return
        val now = Instant.now().toEpochMilli()

        val todaysWindows = m.windows
        // Both starts and ends count as boundaries; unparseable times are skipped, and the
        // earliest future one wins.
        val nextStartMs: Long? = todaysWindows.flatMap { w ->
            listOfNotNull(
                runCatching { Instant.parse(w.start).toEpochMilli() }.getOrNull(),
                runCatching { Instant.parse(w.end).toEpochMilli() }.getOrNull(),
            )
        }.filter { it > now }.minOrNull()
        val delayMs = when {
            nextStartMs != null -> {
                val delay = nextStartMs - now
                // Never wait less than one second; a boundary 400 ms away is checked after 1000
                // ms.
                if (delay < 1000L) 1000L else delay
            }
            else -> 30000L // Check every 30s
        }

        checkRunnable = Runnable {
            // Skips the check if stop ran or a new manifest replaced this one after scheduling.
            if (manifest === m) {
                playCurrentItem()
                scheduleNextCheck()
            }
        }.also { handler.postDelayed(it, delayMs) }
        Log.d(TAG, "Next window check in ${delayMs / 1000}s")
    }

    companion object {
        private const val TAG = "TimelineExecutor"

        /**
         * Determine which window in the manifest is currently active,
         * based on the device clock.
         */
        fun findActiveWindow(manifest: DeviceManifest): ManifestWindow? {
            val now = Instant.now()
            for (w in manifest.windows) {
                try {
                    val start = Instant.parse(w.start)
                    val end = Instant.parse(w.end)
                    // Start is inclusive and end is exclusive; the first match in list order wins.
                    if (!now.isBefore(start) && now.isBefore(end)) {
                        return w
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Cannot parse window time: start=${w.start} end=${w.end}")
                    // A window with unparseable times is treated as active.
                    return w
                }
            }
            return null
        }
    }
}
