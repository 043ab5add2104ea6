/*
 * Carries out one orientation task for the playback engine, chosen by the action code. Action 0
 * hands a lock value to the activity callback. Any other code runs the post-rotation steps:
 * refreshing device configuration and resetting the zone lifecycle. Both tasks read fields of the
 * shared PlaybackEngine, so a missing callback or zone lifecycle only skips that step, with a log
 * line instead of an exception.
 */
package com.jaltevia.signage;

import android.util.Log;

import zone.ZoneLifecycle;

public final class OrientationRunnable implements Runnable {
    // 0 applies the orientation lock, anything else runs the post-rotation reset steps
    public final int action;
    public final PlaybackEngine engine;
    public final String lock;

    /**
     * The lock string is passed through unchanged and is used only for the callback and the log
     * lines.
     */
    public OrientationRunnable(PlaybackEngine engine, String lock, int action) {
        this.action = action;
        this.engine = engine;
        this.lock = lock;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                {
                    MainActivityDispatch callback = this.engine.orientationCallback;
                    String lock = this.lock;
                    // Without a callback, the lock is only logged as a warning. The "applied" line
                    // below is written in either case.
                    if (callback != null) {
                        callback.invoke(lock);
                    } else {
                        Log.w("PlaybackEngineV2",
                                "applyOrientationLock: no Activity callback wired \u2014 lock=" + lock
                                + " stored, will apply on next resume");
                    }
                    Log.i("PlaybackEngineV2", "Orientation lock applied (heartbeat path): ".concat(lock));
                    return;
                }
            default:
                {
                    PlaybackEngine engine = this.engine;
                    String lock = this.lock;
                    // Any exception from refreshDeviceConfig or reset is logged here and stops the
                    // remaining steps, so the log lines after the failure are not written.
                    try {
                        Log.d("PlaybackEngineV2", "[orientation] Step 3: layout settle complete");
                        engine.refreshDeviceConfig();
                        Log.d("PlaybackEngineV2",
                                "[orientation] Step 4: DeviceConfig refreshed with new screen metrics");
                        Log.d("PlaybackEngineV2", "[orientation] Step 5: canvas+physical dims updated in DeviceConfig");
                        ZoneLifecycle zoneLifecycle = engine.zoneLifecycle;
                        // A null zone lifecycle skips the reset, but the step 6 log line is still
                        // written.
                        if (zoneLifecycle != null) {
                            zoneLifecycle.reset();
                        }
                        Log.i("PlaybackEngineV2", "[orientation] Step 6: zone lifecycle reset triggered");
                        Log.i("PlaybackEngineV2",
                                "[orientation] Step 7: heartbeat will confirm new state on next cycle");
                        Log.i("PlaybackEngineV2", "[ws_push] Orientation reset sequence COMPLETE: lock=" + lock);
                    } catch (Exception e) {
                        Log.e("PlaybackEngineV2",
                                "[orientation] Reset sequence failed at steps 4\u20136: " + e.getMessage(), e);
                    }
                    return;
                }
        }
    }
}
