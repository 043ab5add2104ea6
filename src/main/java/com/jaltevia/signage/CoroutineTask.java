package com.jaltevia.signage;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import app.render.RenderEngine;
import app.render.ZoneRenderEngine;

/**
 * Runs one of two bodies chosen by kind. target must match kind, because create casts it: 0
 * WebSocketConnection, any other value PlaybackEngine.
 */
public final class CoroutineTask extends SuspendLambda implements Function2<Object, Object, Object> {

    // Selects which of the two coroutine bodies this instance runs.
    public final int kind;
    public final Object target;

    public CoroutineTask(Object target, Continuation completion, int kind) {
        super(2, completion);
        this.kind = kind;
        this.target = target;
    }

    /**
     * Builds a new instance with the same target and kind. A target of the wrong type throws
     * ClassCastException here, and every kind above 0 falls to the PlaybackEngine body.
     */
    @Override
    public final Continuation create(Object value, Continuation completion) {
        switch (this.kind) {
            case 0:
                return new CoroutineTask((WebSocketConnection) this.target, completion, 0);
            default:
                return new CoroutineTask((PlaybackEngine) this.target, completion, 2);
        }
    }

    /**
     * Kind 0 drops the body's result and returns Unit. Kind 2 passes the body's result through, so
     * it returns its Pair.
     */
    @Override
    public final Object invoke(Object rawValue1, Object rawValue2) {
        int taskKind = this.kind;
        CoroutineScope value = (CoroutineScope) rawValue1;
        Continuation completion = (Continuation) rawValue2;

        switch (taskKind) {
            case 0:
                CoroutineTask coroutineTask = (CoroutineTask) create(value, completion);
                Unit target = Unit.INSTANCE;
                coroutineTask.invokeSuspend(target);
                return target;
            default:
                CoroutineTask taskWrapper = (CoroutineTask) create(value, completion);
                Unit unitResult = Unit.INSTANCE;
                return taskWrapper.invokeSuspend(unitResult);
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
                CoroutineSingletons coroutineSource = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(rawValue);
                // Connects only while active is set. Otherwise this task does nothing.
                if (((WebSocketConnection) this.target).active) {
                    ((WebSocketConnection) this.target).connect();
                }
                return Unit.INSTANCE;

            default:
                // Used for either half of the result when that zone map is unavailable.
                Map fallbackMap = MapsKt.emptyMap();
                CoroutineSingletons stateSource = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(rawValue);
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
                Map primaryZonesCopy = localZones != null ? MapsKt.toMap(localZones) : fallbackMap;

                if (engine != null) {
                    // activeEngine is read again here rather than reused from the first read.
                    RenderEngine secEngine = engine.activeEngine;
                    if (secEngine != null) {
                        LinkedHashMap secZones = secEngine.playlistZones;
                        if (secZones != null) {
                            fallbackMap = MapsKt.toMap(secZones);
                        }
                    }
                }
                // Pair of zone layout first and playlist zones second.
                return new Pair(primaryZonesCopy, fallbackMap);

        }
    }
}
