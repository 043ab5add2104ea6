package com.jaltevia.signage;

import java.util.LinkedHashMap;
import java.util.Map;

import okio.Okio;

import a.a_2;
import app.render.RenderEngine;
import app.render.ZoneRenderEngine;

/**
 * Runs one of four bodies chosen by kind. target must match kind, because create casts it: 0
 * WebSocketConnection, 1 l1.f_2, 2 PlaybackEngine, any other value t1.s_2.
 */
public final class CoroutineTask extends v6.i implements c7.p_2 {

    // Selects which of the four coroutine bodies this instance runs.
    public final int kind;
    public final Object target;

    public CoroutineTask(Object target, t6.d_2 completion, int kind) {
        super(2, completion);
        this.kind = kind;
        this.target = target;
    }

    /**
     * Builds a new instance with the same target and kind. A target of the wrong type throws
     * ClassCastException here, and every kind above 2 falls to the t1.s_2 body.
     */
    @Override
    public final t6.d_2 create(Object value, t6.d_2 completion) {
        switch (this.kind) {
            case 0:
                return new CoroutineTask((WebSocketConnection) this.target, completion, 0);
            case 1:
                return new CoroutineTask((l1.f_2) this.target, completion, 1);
            case 2:
                return new CoroutineTask((PlaybackEngine) this.target, completion, 2);
            default:
                return new CoroutineTask((t1.s_2) this.target, completion, 3);
        }
    }

    /**
     * Kinds 0 and 3 drop the body's result and return p6.l_2.a. Kinds 1 and 2 pass the body's
     * result through, so kind 2 returns its p6.e_2 pair.
     */
    @Override
    public final Object invoke(Object rawValue1, Object rawValue2) {
        int taskKind = this.kind;
        k7.c0_2 value = (k7.c0_2) rawValue1;
        t6.d_2 completion = (t6.d_2) rawValue2;

        switch (taskKind) {
            case 0:
                CoroutineTask coroutineTask = (CoroutineTask) create(value, completion);
                p6.l_2 target = p6.l_2.a;
                coroutineTask.invokeSuspend(target);
                return target;
            case 1:
                CoroutineTask capturedTask = (CoroutineTask) create(value, completion);
                p6.l_2 result = p6.l_2.a;
                return capturedTask.invokeSuspend(result);
            case 2:
                CoroutineTask taskWrapper = (CoroutineTask) create(value, completion);
                p6.l_2 unitResult = p6.l_2.a;
                return taskWrapper.invokeSuspend(unitResult);
            default:
                CoroutineTask lastTask = (CoroutineTask) create(value, completion);
                p6.l_2 finalResult = p6.l_2.a;
                lastTask.invokeSuspend(finalResult);
                return finalResult;
        }
    }

    /**
     * No body suspends. Each one runs to the end in a single call.
     */
    @Override
    public final Object invokeSuspend(Object rawValue) {
        int taskKind = this.kind;

        switch (taskKind) {
            case 0:
                u6.a_2 coroutineSource = u6.a_2.COROUTINE_SUSPENDED;
                a_2.X(rawValue);
                // Connects only while active is set. Otherwise this task does nothing.
                if (((WebSocketConnection) this.target).active) {
                    ((WebSocketConnection) this.target).connect();
                }
                return p6.l_2.a;

            case 1:
                u6.a_2 lruSource = u6.a_2.COROUTINE_SUSPENDED;
                a_2.X(rawValue);
                l1.f_2 diskCache = (l1.f_2) this.target;
                // The whole body holds diskCache's monitor, so both steps run as one unit against
                // other code synchronized on the same object. Nothing happens unless p is set and
                // q is clear.
                synchronized (diskCache) {
                    if (diskCache.p && !diskCache.q) {
                        try {
                            diskCache.j();
                        } catch (java.io.IOException e) {
                            // A failure in j() is only recorded in r. The second step still runs.
                            diskCache.r = true;
                        }
                        try {
                            // l() runs only once m has reached 2000.
                            if (diskCache.m >= 2000) {
                                diskCache.l();
                            }
                        } catch (java.io.IOException e2) {
                            diskCache.s = true;
                            // After a failure, n writes to Okio.blackhole(), so later writes
                            // through n are discarded instead of throwing.
                            diskCache.n = Okio.buffer(Okio.blackhole());
                        }
                    }
                    return p6.l_2.a;
                }

            case 2:
                // Used for either half of the result when that zone map is unavailable.
                Map fallbackMap = q6.t_2.e;
                u6.a_2 stateSource = u6.a_2.COROUTINE_SUSPENDED;
                a_2.X(rawValue);
                PlaybackEngine engine = (PlaybackEngine) this.target;
                ZoneRenderEngine primaryZoneLayout = null;
                if (engine != null) {
                    RenderEngine primaryRenderEngine = engine.activeEngine;
                    if (primaryRenderEngine != null) {
                        primaryZoneLayout = primaryRenderEngine.zoneLayout;
                    }
                }
                // A null engine, activeEngine or zoneLayout all lead to the fallback. zones must
                // be a LinkedHashMap or the cast fails.
                LinkedHashMap localZones = primaryZoneLayout != null ? (LinkedHashMap) primaryZoneLayout.zones : null;
                Map primaryZonesCopy = localZones != null ? q6.w_2.j0(localZones) : fallbackMap;

                if (engine != null) {
                    // activeEngine is read again here rather than reused from the first read.
                    RenderEngine secEngine = engine.activeEngine;
                    if (secEngine != null) {
                        LinkedHashMap secZones = secEngine.playlistZones;
                        if (secZones != null) {
                            fallbackMap = q6.w_2.j0(secZones);
                        }
                    }
                }
                // Pair of zone layout first and playlist zones second.
                return new p6.e_2(primaryZonesCopy, fallbackMap);

            default:
                u6.a_2 handlerSource = u6.a_2.COROUTINE_SUSPENDED;
                a_2.X(rawValue);
                t1.s_2 trackerRef = (t1.s_2) this.target;
                t1.r_2 currentReq = trackerRef.g;
                // When g is null, only the reset below runs. i.a(null) runs before the observers
                // are removed.
                if (currentReq != null) {
                    androidx.lifecycle.r_2 lifecycleRef = currentReq.h;
                    currentReq.i.a(null);
                    v1.a_2 targetView = currentReq.g;
                    if (targetView != null) {
                        lifecycleRef.c(targetView);
                    }
                    lifecycleRef.c(currentReq);
                }
                // Cleared on both paths, so running this body again does nothing.
                trackerRef.g = null;
                return p6.l_2.a;
        }
    }
}
