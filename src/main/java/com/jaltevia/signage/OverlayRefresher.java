/*
 * Each instance drives its own loop on ZoneDispatcher.handler: every run reloads the URL and
 * re-posts itself. The loop stays alive only while the id is present in
 * ZoneDispatcher.activeOverlays.
 */
package com.jaltevia.signage;

import android.util.Log;
import android.webkit.WebView;

/** Reloads an overlay's URL periodically until the overlay is removed or its WebView is gone. */
public final class OverlayRefresher implements Runnable {
    public final String overlayId;
    public final WebView webView;
    public final String url;
    public final long intervalMs;

    public OverlayRefresher(String overlayId, WebView webView, String url, long intervalMs) {
        this.overlayId = overlayId;
        this.webView = webView;
        this.url = url;
        this.intervalMs = intervalMs;
    }

    @Override
    public final void run() {
        // Removing the id from activeOverlays ends the loop at the next tick without cancelling
        // the callback already posted.
        if (!ZoneDispatcher.activeOverlays.containsKey(overlayId)) return;
        WebView wv = this.webView;
        try {
            wv.loadUrl(this.url);
            wv.setWebViewClient(new MuteMediaWebViewClient(0));
            Log.d("TickerOverlay", "Overlay [" + overlayId + "] refreshed");
        } catch (Exception e) {
            Log.w("TickerOverlay", "Overlay [" + overlayId + "] WebView destroyed — stopping refresh loop");
            ZoneDispatcher.activeOverlays.remove(overlayId);
            return;
        }
        // The delay counts from the end of this run, so 60000 gives roughly one reload per minute.
        ZoneDispatcher.handler.postDelayed(this, intervalMs);
    }
}
