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
        // Kinds 0 to 2 all send the same SCREEN_OFF broadcast. The intents name no package, so any
        // receiver registered for the action may get them.
        switch (kind) {
            case 0:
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
            case 4:
                {
                    // On Android 13+, hands the locales stored by the app to the framework once
                    int i = Build.VERSION.SDK_INT;
                    // Below API 33 nothing is handed over, but the flag below is still set.
                    if (i >= 33) {
                        Context context = this.context;
                        ComponentName componentName = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                        // A state of 1 means already enabled. Enabling the component at the end
                        // makes later runs skip this block, so the hand-over happens once.
                        if (context.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                            a0.h_2 appLocales;
                            resolve: {
                                if (i >= 33) {
                                    p.f_2 activities = h.r_2.k;
                                    p.a_2 delegates = new p.a_2(activities);
                                    // The first live entry with a non-null context supplies the
                                    // locale service. If none does, the empty default is used.
                                    while (true) {
                                        Object systemService;
                                        if (delegates.hasNext()) {
                                            h.r_2 localeDelegate = (h.r_2) ((WeakReference) delegates.next()).get();
                                            if (localeDelegate == null) {
                                                continue;
                                            }
                                            Context delegateContext = ((h.d0_2) localeDelegate).o;
                                            if (delegateContext == null) {
                                                continue;
                                            }
                                            systemService = delegateContext.getSystemService("locale");
                                        } else {
                                            systemService = null;
                                        }
                                        if (systemService != null) {
                                            LocaleList locales = h.o_2.a(systemService);
                                            appLocales = new a0.h_2(new a0.i(locales));
                                            break resolve;
                                        }
                                        break;
                                    }
                                    appLocales = a0.h_2.b;
                                } else {
                                    appLocales = h.r_2.g_3;
                                    if (appLocales == null) {
                                        appLocales = a0.h_2.b;
                                    }
                                }
                            }
                            // The stored value is applied only when the resolved list is empty, so
                            // an existing non-empty value is never overwritten.
                            if (appLocales.a.a.isEmpty()) {
                                String storedLocales = t.e_2.e(context);
                                Object systemService = context.getSystemService("locale");
                                // If the locale service is missing, nothing is applied, yet the
                                // component below is still enabled, so this is not retried.
                                if (systemService != null) {
                                    h.o_2.b(systemService, h.n_2.a(storedLocales));
                                }
                            }
                            // 1 and 1 mean COMPONENT_ENABLED_STATE_ENABLED and DONT_KILL_APP, so
                            // the app keeps running.
                            context.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                        }
                    }
                    // Set on every path through kind 4: below API 33, when already enabled, and
                    // after the hand-over.
                    h.r_2.j = true;
                    return;
                }
            case 5:
                // With zero core threads and zero keep-alive, the single worker exits once kind 6
                // has run, so no shutdown is needed.
                new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()).execute(new ScreenBroadcastTask(context, 6));
                return;
            // Reached for kind 6 through case 5 and for any unlisted kind, on whatever thread
            // calls run.
            default:
                {
                    androidx.media3.exoplayer.hls.offline.a_2 dataRootTask = new androidx.media3.exoplayer.hls.offline.a_2(0);
                    s7.b_2 io = v0.d_2.a;
                    v0.d_2.t(context, dataRootTask, io, false);
                    return;
                }
        }
    }
}
