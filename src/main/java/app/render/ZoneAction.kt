/*
 * Runs one bulk command over every zone player in the controller: destroy stops, releases and
 * removes them, pause pauses them, and any other command value plays them.
 */
package app.render

import android.util.Log

internal class ZoneAction(
    private val controller: ZoneHost2,
    private val command: Int,
) : Runnable {
    override fun run() {
        when (command) {
            CMD_DESTROY -> {
                // Read before the maps are cleared so the log can report how many were torn down;
                // a count of zero logs nothing.
                val count = controller.zoneMap.size
                controller.zoneMap.values.forEach {
                    it.stop()
                    it.release()
                }
                controller.itemMap.values.forEach { controller.container.removeView(it) }
                controller.zoneMap.clear()
                controller.itemMap.clear()
                if (count > 0) Log.i("VideoZone", "VideoZone: destroyed $count player(s)")
            }
            CMD_PAUSE -> controller.zoneMap.values.forEach { it.pause() }
            else -> controller.zoneMap.values.forEach { it.play() }
        }
    }

    companion object {
        const val CMD_DESTROY = 0
        const val CMD_PAUSE = 1
    }
}
