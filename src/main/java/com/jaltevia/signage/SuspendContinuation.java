/*
 * Continuation that, when resumed, stores the result, sets the top bit of label and calls
 * StateReconciler.fetchJson again with itself as the continuation.
 */
package com.jaltevia.signage;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendContinuation extends ContinuationImpl {
    public int label;
    public Object result;

    public SuspendContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return StateReconciler.fetchJson(null, null, null, this);
    }
}
