/*
 * A broadcast receiver that, in variant 0, turns the show and hide maintenance-overlay actions
 * into calls on the MainActivity held as target. PlatformCompat.registerReceiverNotExported is the
 * helper that registers this type as not exported.
 */
package com.jaltevia.signage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.text.StringsKt;

public final class MaintenanceReceiver extends BroadcastReceiver {
    public final int variant;
    public final Object target;

    public MaintenanceReceiver(int variant, Object target) {
        this.variant = variant;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Variant 0 needs a MainActivity target.
        switch (variant) {
            case 0:
                // A target that is not a MainActivity throws ClassCastException on the first
                // broadcast.
                MainActivity this$0 = (MainActivity) target;
                String action = intent != null ? intent.getAction() : null;
                if (action != null) {
                    // The hash picks a candidate branch and equals confirms it, so any other
                    // action, even one that shares a hash, falls through with no effect.
                    switch (action.hashCode()) {
                        case -1786911572:
                            if (action.equals("com.jaltevia.signage.HIDE_MAINTENANCE_OVERLAY")) {
                                Log.i("MainActivity", "MAINT broadcast: HIDE");
                                this$0.hideMaintenanceOverlay();
                                break;
                            }
                            break;
                        case -908216601:
                            if (action.equals("com.jaltevia.signage.SHOW_MAINTENANCE_OVERLAY")) {
                                String note = intent.getStringExtra("note");
                                StringBuilder sb = new StringBuilder("MAINT broadcast: SHOW (note=");
                                // Only the log is cut to the first 30 characters. The overlay gets
                                // the full note, which is null when the extra is absent.
                                sb.append(note != null ? StringsKt.take(note, 30) : "null");
                                sb.append(')');
                                Log.i("MainActivity", sb.toString());
                                this$0.showMaintenanceOverlay(note);
                                break;
                            }
                            break;
                    }
                }
                return;
            // Any other variant ignores every broadcast.
            default:
                return;
        }
    }
}
