package androidx.media3.common

import android.util.Log
import android.view.View
import app.health.Zone
import app.manifest.ManifestZone
import app.render.TemplateBridge
import app.render.ZoneRenderEngine

/**
 * The app's Runnable for several small actions; [kind] selects what it does with [target] and
 * [host].
 * 20: hooks the videos of the template page in the WebView [target] so that their playing and
 * pausing reach the LuminaPlayer bridge (attached once per page and per element).
 * 21: hides the outgoing view [target] of the media zone [host] once its crossfade has ended, its
 * alpha restored for the next show.
 * 24: the template watchdog: reloads the template [target] into the web zone [host].
 * 25: applies a zone layout: the zones of engine [host] are released and the list [target] created
 * in their place.
 */
class p_2(private val target: Any?, private val kind: Int, private val host: Any?) : Runnable {
    override fun run() {
        when (kind) {
            // The video hooks of the web zone: b_2's action 20 holds the script.
            20 -> androidx.activity.b_2(20, target).run()
            21 -> {
                val view = target as View
                view.visibility = View.GONE
                view.alpha = 1f
            }
            24 -> {
                Log.i("WebZone", "Watchdog: 4 h elapsed — reloading template $target")
                (host as TemplateBridge).fetch(target as String, true)
            }
            25 -> {
                val engine = host as ZoneRenderEngine
                @Suppress("UNCHECKED_CAST")
                val zones = target as List<ManifestZone>
                for (zone in engine.zones.values) (zone as Zone).release()
                engine.zones.clear()
                engine.extras = zones
                zones.forEach { engine.createZone(it) }
                Log.i("ZoneRenderEngine", "Zone layout applied: ${engine.zones.size} of ${zones.size} zones rendered natively")
            }
        }
    }
}
