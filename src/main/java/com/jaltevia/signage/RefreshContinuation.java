/*
 * Saved state for PlaybackEngine.pollManifest: L$0 to L$3 keep its locals and label keeps its
 * resume point between suspensions.
 */
package com.jaltevia.signage;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RefreshContinuation extends ContinuationImpl {
    public PlaybackEngine L$0;
    public Object L$1;
    public String L$2;
    public t7.h_2 L$3;
    public int label;
    public final PlaybackEngine owner;
    public Object result;

    public RefreshContinuation(PlaybackEngine playbackEngine, ContinuationImpl continuation) {
        super(continuation);
        this.owner = playbackEngine;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the top bit marks a resume, so pollManifest is re-entered with null arguments
        // and restores everything from this object.
        this.label |= Integer.MIN_VALUE;
        return PlaybackEngine.pollManifest(this.owner, null, null, this);
    }
}
