/*
 * Sends one app-defined screen broadcast through the stored context when run. Kinds 0, 1 and 2 all
 * send ACTION_SCREEN_OFF, kind 3 sends ACTION_SCREEN_ON, and any other kind sends nothing.
 */
package com.jaltevia.signage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.LocaleList;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ScreenBroadcastTask implements Runnable {
    public final int kind;
    public final Context context;

    public ScreenBroadcastTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Each send builds a new Intent that carries only the action string, with no
                // extras.
                context.sendBroadcast(new Intent("com.jaltevia.signage.ACTION_SCREEN_OFF"));
                break;
            case 1:
                context.sendBroadcast(new Intent("com.jaltevia.signage.ACTION_SCREEN_OFF"));
                break;
            case 2:
                context.sendBroadcast(new Intent("com.jaltevia.signage.ACTION_SCREEN_OFF"));
                break;
            case 3:
                context.sendBroadcast(new Intent("com.jaltevia.signage.ACTION_SCREEN_ON"));
                break;
        }
    }
}
