/*
 * Runs one deferred step chosen by the integer e, casting the single payload f to whatever type
 * that step needs, so f must match the branch picked. The steps cover view updates, a connection
 * backoff reset, timeline stepping, script injection into web views, zone teardown, refresh
 * requests and a stop-then-reset sequence. A code that matches no branch does nothing.
 */
package androidx.activity

import actions.ScheduledAction
import android.util.Log
import android.webkit.WebView
import android.widget.ImageView
import com.jaltevia.signage.ConnectionState
import com.jaltevia.signage.MainActivity
import com.jaltevia.signage.WebSocketConnection
import app.device.CacheCommandHandler
import app.device.CommandBus
import app.device.PlaybackHandler
import logging.LogFormat
import app.render.TimelineExecutor
import app.render.ZoneRenderEngine
import app.util.Defaults
import app.util.SignageUtils
import app.health.Zone
import java.io.File

/**
 * Runnable that performs one of several small deferred actions on [f], chosen by [e].
 */
public class b_2(@JvmField public val e: Int, @JvmField public val f: Any?) : java.lang.Runnable {

    override fun run() {
        when (e) {
            9 -> { MainActivity.hideMaintenanceView((f as MainActivity)) }
            10 -> {
                val connection = f as WebSocketConnection
                // The state is checked when this runs, not when it was scheduled, so the backoff
                // counter is only zeroed if the connection has stayed connected until now.
                if (connection.state == ConnectionState.CONNECTED) {
                    connection.reconnectAttempts.set(0L)
                    Log.d("WsConnection", "WS stable — backoff counter reset")
                }
            }
            16 -> { ((f as ImageView)).setVisibility(android.view.View.GONE)
                 ((f as ImageView)).setAlpha(1.0f)
            }
            17 -> { ((f as c_2)).invoke() }
            18 -> {
                val executor = f as TimelineExecutor
                // Nothing advances while the timeline is stopped.
                if (executor.playing) executor.advance()
            }
            19 -> {
                val webView = (f as ZoneRenderEngine).webHost?.webView
                if (webView != null) {
                    // Only media that are paused and not ended are restarted, so finished clips
                    // stay finished; errors thrown by play() are swallowed per element.
                    webView.evaluateJavascript("""(function() {
    document.querySelectorAll('video,audio').forEach(function(el) {
        if (el.paused && !el.ended) {
            try { el.play(); } catch(e) {}
        }
    });
})();""", null)
                }
            }
            // A window flag and a per-element flag make repeated injection harmless. A mutation
            // observer hooks videos added later. 'playing' is reported only for elements not
            // marked data-lumina-silent="true", while pause and ended are always reported.
            20 -> { ((f as WebView)).evaluateJavascript("""(function() {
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
            }
            21 -> {
                val engine = f as ZoneRenderEngine
                val zones = engine.zones as LinkedHashMap<*, *>
                // Every zone is released before the map is cleared, so no zone is dropped without
                // release().
                for (entry in zones.values) {
                    (entry as Zone).release()
                }
                zones.clear()
                engine.extras = Defaults.EMPTY
                Log.i("ZoneRenderEngine", "ZoneRenderEngine: all zones released")
            }
            22 -> { ((f as ScheduledAction)).perform() }
            23 -> {
                val engine = (f as CacheCommandHandler).engine
                // Refresh is skipped with a warning when no engine has been set yet.
                if (engine != null) {
                    engine.refresh()
                } else {
                    Log.w("CacheCommandHandler", "refresh: engineV2 not set")
                }
            }
            24 -> {
                val bus = f as CommandBus
                try {
                    // Playback is stopped before the reset. An exception from either call is
                    // logged, and an exception from stop means the reset never runs.
                    bus.playbackEngine.stop(0L)
                    SignageUtils.factoryReset(bus.appContext)
                } catch (error: java.lang.Exception) {
                    LogFormat.log("Unpair/factoryReset failed: ", error.message, "MDMCommandBus")
                }
            }
            25 -> { ((f as File).delete()) }
            26 -> {
                val engine = (f as PlaybackHandler).engine
                // Same guard as the cache refresh: without an engine, only a warning is logged.
                if (engine != null) {
                    engine.refresh()
                } else {
                    Log.w("PlaybackHandler", "refresh: engineV2 not set")
                }
            }
        }
    }
}
