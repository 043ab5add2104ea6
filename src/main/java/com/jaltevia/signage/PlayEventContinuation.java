/*
 * Holds the locals of ProofOfPlayRepository.flushSingleEvents across suspension so that method can
 * resume where it stopped.
 */
package com.jaltevia.signage;

import android.content.Context;

import java.util.Iterator;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PlayEventContinuation extends ContinuationImpl {
    public Context context;
    public PlayEventDao dao;
    public String deviceId;
    public String eventType;
    public List events;
    public int index;
    public Iterator iterator;
    public Object result;
    public int resultFlags;

    public PlayEventContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The top bit marks a resume, which is why flushSingleEvents is re-entered with null
        // arguments and restores its state from these fields.
        this.resultFlags |= Integer.MIN_VALUE;
        return ProofOfPlayRepository.flushSingleEvents(null, null, null, null, null, this);
    }
}
