package render

import android.util.Log

/**
 * The media zone's completion callback for one item: hands the end on to [done], the engine's
 * "item finished" action. [kind] 1 is a video whose player ended, 0 any other item.
 */
class ZoneCallback(private val done: () -> Any?, private val kind: Int) : () -> Unit {
    override fun invoke() {
        if (kind == 1) Log.d("MediaZone", "Video ended — advancing")
        done()
    }
}
