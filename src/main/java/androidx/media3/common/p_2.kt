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
            20 -> (a as android.webkit.WebView).evaluateJavascript("""(function() {
    if (window.__luminaVideoHooked) return;
    window.__luminaVideoHooked = true;
    function hookVideo(v) {
        if (v.__luminaHooked) return;
        v.__luminaHooked = true;
        v.addEventListener('playing', function() {
            var isSilent = v.getAttribute('data-lumina-silent') === 'true';
            if (!isSilent) {
                try { LuminaPlayer.onVideoPlaying(); } catch(e) {}
            }
        });
        v.addEventListener('pause',  function() {
            try { LuminaPlayer.onVideoPaused(); } catch(e) {}
        });
        v.addEventListener('ended',  function() {
            try { LuminaPlayer.onVideoPaused(); } catch(e) {}
        });
    }
    document.querySelectorAll('video').forEach(hookVideo);
    new MutationObserver(function(ms) {
        ms.forEach(function(m) {
            m.addedNodes.forEach(function(n) {
                if (n.tagName === 'VIDEO') hookVideo(n);
                if (n.querySelectorAll) n.querySelectorAll('video').forEach(hookVideo);
            });
        });
    }).observe(document.body, { childList: true, subtree: true });
})();""", null)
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
