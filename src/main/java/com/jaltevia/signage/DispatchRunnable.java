/*
 * Runs one of several background tasks, chosen by the action code. The tasks are ending an active
 * emergency, running the siren loop, reloading ticker overlays after the network returns, and
 * reporting progress of 100 or 0. The emergency and overlay tasks read and write static state held
 * by EmergencyManager and ZoneDispatcher, so every thread that runs them shares that state.
 */
package com.jaltevia.signage;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import audio.SirenPlayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class DispatchRunnable implements Runnable {
    // Selects which background task this instance runs
    public final int action;

    public DispatchRunnable(int action) {
        this.action = action;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // Only a present emergency is cleared and reported, so running this twice notifies
                // the listener once. The listener receives null.
                if (EmergencyManager.activeEmergency != null) {
                    EmergencyOverride previous = EmergencyManager.activeEmergency;
                    EmergencyManager.activeEmergency = null;
                    Log.i("EmergencyManager",
                            "Emergency DEACTIVATED (was id="
                            + String.valueOf(previous != null ? Integer.valueOf(previous.id) : null) + ")");
                    MainActivityDispatch callback = EmergencyManager.listener;
                    if (callback != null) {
                        callback.invoke(null);
                    }
                }
                return;
            case 1:
                // playLoop blocks this thread until it returns or throws. The finally block leaves
                // playing false after any exit, normal or by exception.
                try {
                    SirenPlayer.playLoop();
                } catch (Exception e) {
                    Log.e("SirenPlayer", "Siren thread error: " + e.getMessage());
                } finally {
                    SirenPlayer.playing = false;
                    Log.i("SirenPlayer", "Siren thread exited");
                }
                return;
            case 2:
                {
                    LinkedHashMap overlays = ZoneDispatcher.overlays;
                    // With no overlays, nothing is logged or reloaded.
                    if (!overlays.isEmpty()) {
                        Log.i("TickerOverlay", "Network restored \u2014 reloading " + overlays.size() + " overlay(s)");
                        for (Map.Entry entry : (Set<Map.Entry>) overlays.entrySet()) {
                            String key = (String) entry.getKey();
                            WebView webView = (WebView) entry.getValue();
                            // Each overlay keeps its URL in the view tag
                            Object tag = webView.getTag();
                            String url;
                            if (tag instanceof String) {
                                url = (String) tag;
                            } else {
                                url = null;
                            }
                            // An overlay whose tag is not a String is skipped instead of being
                            // loaded with a null URL.
                            if (url == null) {
                                continue;
                            }
                            // A failed reload is logged, and the loop goes on to the remaining
                            // overlays.
                            try {
                                webView.loadUrl(url);
                                Log.i("TickerOverlay", "Overlay [" + key + "] reloaded after network restore: " + url);
                            } catch (Exception e) {
                                Log.w("TickerOverlay", "Overlay [" + key + "] reload failed: " + e.getMessage());
                            }
                        }
                    }
                    return;
                }
            case 3:
                ProgressNotifier.notifyProgress(100);
                return;
            // Any action code outside 0 to 3 reports progress 0.
            default:
                ProgressNotifier.notifyProgress(0);
                return;
        }
    }

    /**
     * The context is not kept. This constructor always builds the siren-loop task, action 1.
     */
    public DispatchRunnable(Context context) {
        action = 1;
    }
}
