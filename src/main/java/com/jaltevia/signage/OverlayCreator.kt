/*
 * Creates or replaces the WebView overlay for one zone in the given container, tracked in the
 * shared ZoneDispatcher.overlays map keyed by zone id. Each run keeps an overlay whose tag already
 * holds the same URL, or tears down one showing a different URL. It then enforces a four-overlay
 * cap, builds, clips and loads the new view, and can schedule its refresh on
 * ZoneDispatcher.handler.
 */
package com.jaltevia.signage

import android.content.Context
import android.graphics.Rect
import android.util.Log
import android.widget.FrameLayout

class OverlayCreator(
    val zoneId:   String,
    val url:      String,
    val container: FrameLayout,
    val context:  Context,
    val x: Int, val y: Int, val width: Int, val height: Int,
    val autoRefreshSec: Int,
) : Runnable {
    override fun run() {
        try {
        val overlays = ZoneDispatcher.overlays
        val existing = overlays[zoneId]
        if (existing != null) {
            // The URL is stored in the view tag at creation, so a matching tag means this zone
            // already shows this URL and nothing is rebuilt.
            if ((existing.tag as? String) == url) {
                Log.d("TickerOverlay", "Overlay $zoneId already active at same URL — skipping")
                return
            }
            // URL changed — destroy old WebView and create fresh
            Log.i("TickerOverlay", "Overlay $zoneId URL changed — recreating")
            try {
                existing.stopLoading(); existing.clearHistory()
                existing.loadUrl("about:blank"); existing.onPause()
                container.removeView(existing); existing.destroy()
            } catch (e: Exception) { Log.e("TickerOverlay", "Error destroying overlay WebView: ${e.message}") }
            overlays.remove(zoneId)
        }

        // The cap is checked after the old entry is removed, so changing a zone's URL never counts
        // against the limit.
        if (overlays.size >= 4) {
            Log.w("TickerOverlay", "Max overlays (4) reached — ignoring zone $zoneId")
            return
        }

        val wv = ZoneDispatcher.createWebView(
            context, x, y, width, height,
            zoneId
        )
        wv.tag = url

        // Add on top of the views already in the container
        container.addView(wv)
        overlays[zoneId] = wv

        Log.i("TickerOverlay", "Overlay [$zoneId] created at ($x,$y) ${width}x${height} " +
              "(${overlays.size}/4 active)")

        // Clip the WebView to its zone
        wv.setClipToOutline(true)
        val rect = Rect(0, 0, width, height)
        wv.post { wv.clipBounds = rect }

        wv.loadUrl(url)
        wv.webViewClient = SimpleWebViewClient(1)

        // Auto-refresh
        if (autoRefreshSec > 0) {
            // For example, an autoRefreshSec of 30 gives 30000 ms, used as the first delay and
            // also passed to the task.
            val ms = autoRefreshSec * 1000L
            ZoneDispatcher.handler.postDelayed(OverlayRefreshTask(zoneId, wv, url, ms), ms)
        }
        } catch (e: Exception) {
            Log.e("TickerOverlay", "Failed to create overlay $zoneId: ${e.message}")
        }
    }
}
