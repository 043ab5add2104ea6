package androidx.media3.common

import android.util.Log
import android.view.View
import app.health.Zone
import app.manifest.ManifestZone
import app.render.TemplateBridge
import app.render.ZoneRenderEngine

/**
 * The app's merged Runnable; [k] selects what it does with [a] and [b].
 * 20: hooks the videos of the template page in the WebView [a] so that their playing and pausing
 * reach the LuminaPlayer bridge (attached once per page and per element).
 * 21: hides the outgoing view [a] of the media zone [b] once its crossfade has ended, its alpha
 * restored for the next show.
 * 24: the template watchdog: reloads the template [a] into the web zone [b].
 * 25: applies a zone layout: the zones of engine [b] are released and the list [a] created in
 * their place.
 */
class p_2(private val a: Any?, private val k: Int, private val b: Any?) : Runnable {
    override fun run() {
        when (k) {
            // The video hooks of the web zone: the merged action 20 holds the script.
            20 -> androidx.activity.b_2(20, a).run()
            21 -> {
                val view = a as View
                view.visibility = View.GONE
                view.alpha = 1f
            }
            24 -> {
                Log.i("WebZone", "Watchdog: 4 h elapsed — reloading template $a")
                (b as TemplateBridge).fetch(a as String, true)
            }
            25 -> {
                val engine = b as ZoneRenderEngine
                @Suppress("UNCHECKED_CAST")
                val zones = a as List<ManifestZone>
                for (zone in engine.zones.values) (zone as Zone).release()
                engine.zones.clear()
                engine.extras = zones
                zones.forEach { engine.createZone(it) }
                Log.i("ZoneRenderEngine", "Zone layout applied: ${engine.zones.size} of ${zones.size} zones rendered natively")
            }
        }
    }
}
