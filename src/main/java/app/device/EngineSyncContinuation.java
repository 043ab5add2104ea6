/*
 * Carries a suspended SyncPlayHandler.handleSyncPlay call across resumptions: its fields keep the
 * call's working values, and invokeSuspend stores the resumed value, sets label's top bit and
 * re-enters handleSyncPlay on owner with both arguments null.
 */
package app.device;

import org.json.JSONException;

public final class EngineSyncContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {

    public String tag;
    public Object result;
    public int label;
    public final SyncPlayHandler owner;
    public SyncPlayHandler engine;
    public String value;
    public String name;
    public long timestamp;
    public String key;

    public EngineSyncContinuation(SyncPlayHandler owner, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.handleSyncPlay(null, null, this);
    }
}
