/*
 * Counts touch-downs across the whole layout in KioskManager's static tap counters. When kiosk
 * mode is on in kiosk_prefs, the seventh tap inside the window opens the exit PIN dialog.
 */
package com.jaltevia.signage;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** Seven taps within three seconds open the exit PIN dialog while kiosk mode is enabled. */
public final class KioskTouchLayout extends FrameLayout {
    public final MainActivity activity;
    public KioskTouchLayout(MainActivity context) {
        super(context);
        this.activity = context;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            MainActivity activity = this.activity;
            activity.getKioskManagerObj().getClass();
            SharedPreferences prefs = activity.getSharedPreferences("kiosk_prefs", 0);
            boolean enabled = prefs.getBoolean("kiosk_enabled", false);
            if (enabled) {
                // The window starts at the first tap counted, not the last. With a start of 10,000
                // ms, taps up to 13,000 ms count toward seven, while a tap at 13,001 resets the
                // count to 1 and the start to 13,001.
                long nowMs = System.currentTimeMillis();
                long lockoutEnd = KioskManager.tapWindowStart;
                long elapsed = nowMs - lockoutEnd;
                if (elapsed > 3000) {
                    KioskManager.tapCount = 0;
                    KioskManager.tapWindowStart = nowMs;
                }
                int failTotal = KioskManager.tapCount + 1;
                KioskManager.tapCount = failTotal;
                if (failTotal >= 7) {
                    KioskManager.tapCount = 0;
                    androidx.activity.c_2 action = new androidx.activity.c_2(7, activity);
                    KioskManager.showExitPinDialog(
                            activity,
                            action
                    );
                }
            }
        }
        // Always returns false, so touches are only observed and still reach the child views.
        return false;
    }
}
