/*
 * Runs a MainActivity action with the stored string: kind 0 shows the maintenance overlay with it
 * as the note, and any other kind applies it as the orientation lock.
 */
package com.jaltevia.signage;

public final class MainActivityRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String value;

    public MainActivityRunnable(MainActivity activity, String value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.showMaintenanceOverlayNow(activity, value);
                break;
            default:
                MainActivity.applyOrientationLock(activity, value);
                break;
        }
    }
}
