/*
 * Keeps the state of a suspended saveManifestAssets call: the DAO, asset list and another saved
 * value wait in fields, and invokeSuspend stores the resumed result and re-enters the function
 * with this object in place of its arguments.
 */
package app.cache.dao;

import com.jaltevia.signage.cache.ManifestDao;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ManifestSyncContinuation extends ContinuationImpl {
    public Object result;
    public int flags;
    public ManifestDao manifestDao;
    public List assets;
    public Object state;

    public ManifestSyncContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit tells saveManifest that it is being resumed.
        this.flags |= Integer.MIN_VALUE;
        return ManifestAssetSaverKt.saveManifestAssets(null, null, null, null, this);
    }
}
