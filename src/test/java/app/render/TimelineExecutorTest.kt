/*
 * Checks how TimelineExecutor picks the active manifest window and steps through its items on the
 * main looper. Windows are built relative to a single now. Item durations become delayed posts, so
 * idling the shadow looper by exact amounts shows each advance. The onItemChange and onComplete
 * callbacks record what played and how often a window ended.
 */
package app.render

import android.os.Looper
import app.manifest.AssetType
import app.manifest.DeviceManifest
import app.manifest.ManifestItem
import app.manifest.ManifestWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant

/** The timeline's rules: which window is active, how items advance, when a window ends. */
@RunWith(RobolectricTestRunner::class)
class TimelineExecutorTest {
    /**
     * Captured once, so window bounds built from it stay fixed for the whole test.
     */
    private val now = Instant.now()
    private fun item(id: String, sec: Int) = ManifestItem(id, id, AssetType.IMAGE, sec)
    /**
     * Offsets are seconds from now, written as ISO-8601 instants.
     */
    private fun window(id: String, from: Long, to: Long, loop: Boolean, vararg items: ManifestItem) =
        ManifestWindow(id, now.plusSeconds(from).toString(), now.plusSeconds(to).toString(), loop, items.toList(), emptyList())
    /**
     * Only the window list varies; the other manifest fields are the same each time.
     */
    private fun manifest(vararg windows: ManifestWindow) =
        DeviceManifest(1, "d", "g", "v", null, "p", windows.toList(), emptyList(), "h", null, null, null, null)

    @Test
    fun activeWindowIsChosenByTimeAndAnUnreadableOneCountsAsActive() {
        // Start inclusive, end exclusive, the first match wins.
        val m = manifest(window("past", -60, -1, true), window("now", -1, 60, true), window("also", -1, 60, true))
        // past ended a second ago, so the first of the two current windows wins over also.
        assertEquals("now", TimelineExecutor.findActiveWindow(m)!!.id)
        // A window that starts in a minute is not active yet, so nothing is returned.
        assertNull(TimelineExecutor.findActiveWindow(manifest(window("later", 60, 120, true))))
        // Its bounds are not instants, yet it is chosen even behind a window that lies in the
        // future.
        val broken = ManifestWindow("broken", "soon", "later", true, emptyList(), emptyList())
        assertEquals("broken", TimelineExecutor.findActiveWindow(manifest(window("later", 60, 120, true), broken))!!.id)
    }

    @Test
    fun itemsAdvanceByDurationAndAWindowWithoutLoopEndsIdle() {
        val played = mutableListOf<String>()
        var ended = 0
        val timeline = TimelineExecutor()
        timeline.onItemChange = { item, _ -> played += item.id }
        timeline.onComplete = { ended++ }
        timeline.manifest = manifest(window("w", -1, 60, false, item("a", 2), item("b", 3)))
        timeline.playCurrentItem()
        val looper = shadowOf(Looper.getMainLooper())
        // a lasts 2 s: at 1.9 s it is still the only item, and by 2.1 s b has started.
        looper.idleFor(Duration.ofMillis(1_900))
        assertEquals(listOf("a"), played)
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(listOf("a", "b"), played)
        // b's 3 s run past the last item of a non-looping window, so onComplete fires once.
        looper.idleFor(Duration.ofSeconds(3))
        // Past the last item: idle, nothing scheduled any more.
        assertEquals(1, ended)
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(listOf("a", "b"), played)

        // A looping window wraps to its first item; stop() leaves nothing pending.
        played.clear()
        timeline.manifest = manifest(window("w", -1, 60, true, item("a", 1), item("b", 1)))
        timeline.itemIndex = 0
        timeline.playCurrentItem()
        // With 1 s items, 2.05 s covers a, b and then a again after the wrap.
        looper.idleFor(Duration.ofMillis(2_050))
        assertEquals(listOf("a", "b", "a"), played)
        // stop() cancels the pending advance, so nothing more plays after it.
        timeline.stop()
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(3, played.size)
        assertFalse(timeline.playing)

        // A looping window that has lost its items by the time the advance fires goes idle.
        timeline.manifest = manifest(window("w", -1, 60, true, item("a", 1)))
        timeline.playCurrentItem()
        // Swapped in before the 1 s advance fires, so the advance finds an empty looping window
        // and completes, bringing ended to 2.
        timeline.manifest = manifest(window("w", -1, 60, true))
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(2, ended)
    }
}
