package androidx.lifecycle

import datausage2.TrafficCategory
import datausage2.TrafficCounters

/**
 * The app's one-argument action for several small tasks; [kind] selects what it does with
 * [target].
 * 7: adds a count of downloaded bytes to the download counter of the TrafficCategory [target].
 * 9: the media zone's "item started" callback for an item whose end calls the done action [target].
 */
class d1_2(private val kind: Int, private val target: Any?) : (Any?) -> Unit {
    override fun invoke(arg: Any?) {
        when (kind) {
            7 -> TrafficCounters.downloadCounters[(target as TrafficCategory).ordinal].addAndGet(arg as Long)
            // The media zone has started the item whose end calls the done action [target].
            9 -> android.util.Log.d("RendererRouter", "Item started, ${arg}s")
        }
    }
}
