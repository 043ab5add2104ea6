/*
 * Keeps the state of a suspended syncPlaylist call: the playlist DAO and item list wait in fields,
 * and invokeSuspend records the resumed result and re-enters syncPlaylist with this object in
 * place of its arguments.
 */
package app.cache.dao;

import com.jaltevia.signage.cache.PlaylistCacheDao;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PlaylistSyncContinuation extends ContinuationImpl {
    public Object result;
    public int flags;
    public PlaylistCacheDao playlistDao;
    public List items;

    public PlaylistSyncContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit tells syncPlaylist that it is being resumed.
        this.flags |= Integer.MIN_VALUE;
        return PlaylistReplaceTransactionKt.syncPlaylist(null, null, null, this);
    }
}
