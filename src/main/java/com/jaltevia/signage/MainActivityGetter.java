/*
 * A no-argument callback that returns MainActivity's playback engine for kind 0, and the result of
 * disabling kiosk mode for any other kind.
 */
package com.jaltevia.signage;

import kotlin.jvm.functions.Function0;

public final class MainActivityGetter implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public MainActivityGetter(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return MainActivity.playbackEngineOf(activity);
            default:
                return MainActivity.disableKiosk(activity);
        }
    }
}
