/*
 * A one-argument callback that casts its argument by kind and forwards it to a MainActivity
 * handler: kind 0 takes an orientation string, 1 a brightness integer, 2 an emergency override,
 * and any other kind a ping event. An argument of the wrong type throws ClassCastException.
 */
package com.jaltevia.signage;

import kotlin.jvm.functions.Function1;

public final class MainActivityDispatch implements Function1 {
    public final int kind;
    public final MainActivity activity;

    public MainActivityDispatch(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (kind) {
            case 0:
                return MainActivity.onOrientationLockChanged(activity, (String) p1);
            case 1: {
                // A null argument throws here on unboxing.
                int intValue = (Integer)p1;
                return MainActivity.applyBrightnessLambda(activity, intValue);
            }
            case 2: {
                EmergencyOverride emergency = (EmergencyOverride) p1;
                MainActivity activity = this.activity;
                return MainActivity.onEmergencyChanged(emergency, activity);
            }
            default:
                return MainActivity.onPingEvent(activity, (PingEvent) p1);
        }
    }
}
