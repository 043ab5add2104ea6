/*
 * A suspend block that asks the PlaybackEngine stored in DeviceHealthWatchdog.engine to refresh,
 * or logs a warning when none is set. It completes without suspending, and both variants do
 * exactly the same work.
 */
package com.jaltevia.signage;

import android.util.Log;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import util.ResultUtils;

public final class WatchdogRefreshJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int variant;

    /**
     * The arity given here is passed to SuspendLambda as is, but create always builds arity 2.
     */
    public WatchdogRefreshJob(int arity, Continuation continuation, int variant) {
        super(arity, continuation);
        this.variant = variant;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // The scope argument is ignored. Variant 0 stays 0 and every other variant becomes 1,
        // which behaves identically.
        switch (variant) {
            case 0:
                return new WatchdogRefreshJob(2, continuation, 0);
            default:
                return new WatchdogRefreshJob(2, continuation, 1);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = variant;
        WatchdogRefreshJob continuation = (WatchdogRefreshJob) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        switch (i) {
            case 0:
                continuation.invokeSuspend(unit);
                break;
            default:
                continuation.invokeSuspend(unit);
                break;
        }
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int i = variant;
        Unit result = Unit.INSTANCE;
        switch (i) {
            case 0:
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                // Rethrows when the block was resumed with a failure, before the engine is
                // touched.
                ResultUtils.throwOnFailure(obj);
                // The engine is read from the shared static field at run time. The refresh
                // therefore goes to whichever engine was set last, and a job that runs before any
                // engine is set only logs.
                PlaybackEngine engineV2 = DeviceHealthWatchdog.engine;
                if (engineV2 != null) {
                    engineV2.refresh2();
                } else {
                    Log.w("DeviceHealthWatchdog", "refresh: engineV2 not set");
                }
                return result;
            default:
                CoroutineSingletons suspended1 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultUtils.throwOnFailure(obj);
                PlaybackEngine engine = DeviceHealthWatchdog.engine;
                if (engine != null) {
                    engine.refresh2();
                } else {
                    Log.w("DeviceHealthWatchdog", "refresh: engineV2 not set");
                }
                return result;
        }
    }
}
