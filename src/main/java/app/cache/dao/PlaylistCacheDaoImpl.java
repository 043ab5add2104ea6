/*
 * Implements the playlist cache DAO in the same way as the manifest DAO: each method passes a
 * block object to Room's DBUtil.performSuspending, read-only for queries and in a write
 * transaction for changes, and replacePlaylist runs its block through
 * performInTransactionSuspending. Write methods pass the suspension marker up and otherwise return
 * Unit. Besides its own f_2 codes, this DAO uses ManifestAssetQuery 6 and DatabaseTransaction 4
 * and 5, apart from the manifest DAO's codes for those classes.
 */
package app.cache.dao;

import androidx.room.RecentSyncLogQuery;
import androidx.room.RoomDatabase;
import androidx.room.support.f_2;
import androidx.room.util.DBUtil;

import com.jaltevia.signage.DatabaseTransaction;
import com.jaltevia.signage.MultiEntityInsertAdapter;
import com.jaltevia.signage.cache.PlaylistCacheDao;
import com.jaltevia.signage.cache.SyncLogEntry;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public final class PlaylistCacheDaoImpl implements PlaylistCacheDao {
    public final RoomDatabase database;
    public final MultiEntityInsertAdapter insertAdapter;
    public final MultiEntityInsertAdapter updateAdapter;

    public PlaylistCacheDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new MultiEntityInsertAdapter(3);
        this.updateAdapter = new MultiEntityInsertAdapter(4);
    }

    @Override
    public Object getItems(String deviceId, Continuation cont) {
        // f_2 codes 4 to 13 are used here and 1 to 3 in the manifest DAO. Both build
        // the same class, so a reused code would run the other DAO's statement.
        return DBUtil.performSuspending(database, true, false,
                new f_2(deviceId, 10), cont);
    }

    @Override
    public Object getCachedItemCount(String deviceId, Continuation cont) {
        return DBUtil.performSuspending(database, true, false,
                new f_2(deviceId, 4), cont);
    }

    @Override
    public Object getItemsByManifestHash(String deviceId, String manifestHash, Continuation cont) {
        // Code 6 lies past the 0 to 5 range the manifest DAO uses for this class.
        return DBUtil.performSuspending(database, true, false,
                new ManifestAssetQuery(deviceId, manifestHash, 6), cont);
    }

    @Override
    public Object getDownloadableCount(String deviceId, Continuation cont) {
        return DBUtil.performSuspending(database, true, false,
                new f_2(deviceId, 6), cont);
    }

    @Override
    public Object updateDownloadState(String deviceId,
                                      int state,
                                      String path,
                                      String itemId,
                                      Continuation cont) {
        // Arguments are reordered to path, item id, device id and then the int state; the int in
        // last place selects a different StateUpdate constructor than the manifest DAO's progress
        // update.
        Object result = DBUtil.performSuspending(database, false, true,
                new StateUpdate(path, itemId, deviceId, state), cont);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object replacePlaylist(String playlistId, List items, Continuation cont) {
        // The whole replacement runs in one transaction given this DAO, the playlist id and the
        // new items, so its steps commit or roll back together.
        Object result = DBUtil.performInTransactionSuspending(database,
                new PlaylistReplaceTransaction(this, playlistId, items, null), cont);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object getFailureCountSince(String deviceId, long timeMs, Continuation cont) {
        // The device id and millisecond time go to FailureCountQuery, a class of its own rather
        // than one of the coded shared blocks.
        return DBUtil.performSuspending(database, true, false,
                new FailureCountQuery(deviceId, timeMs), cont);
    }

    @Override
    public Object trimSyncLog(String deviceId, Continuation cont) {
        // Although reached through f_2 like the reads, code 8 is flagged as a write: read-only
        // false, inside a transaction.
        Object result = DBUtil.performSuspending(database, false, true,
                new f_2(deviceId, 8), cont);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object getPendingDownloads(String deviceId, Continuation cont) {
        return DBUtil.performSuspending(database, true, false,
                new f_2(deviceId, 11), cont);
    }

    @Override
    public Object getPendingCount(String deviceId, Continuation cont) {
        return DBUtil.performSuspending(database, true, false,
                new f_2(deviceId, 9), cont);
    }

    @Override
    public Object getDownloadedCount(String deviceId, Continuation cont) {
        return DBUtil.performSuspending(database, true, false,
                new f_2(deviceId, 5), cont);
    }

    @Override
    public Object getLastCachedAt(String deviceId, Continuation cont) {
        return DBUtil.performSuspending(database, true, false,
                new f_2(deviceId, 13), cont);
    }

    @Override
    public Object deleteItems(String deviceId, Continuation cont) {
        // Code 12 is flagged as a write in the same way as code 8.
        Object result = DBUtil.performSuspending(database, false, true,
                new f_2(deviceId, 12), cont);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object getLastSuccessfulSync(String deviceId, Continuation cont) {
        return DBUtil.performSuspending(database, true, false,
                new f_2(deviceId, 7), cont);
    }

    @Override
    public Object insertSyncLog(SyncLogEntry entry, Continuation cont) {
        // DatabaseTransaction code 4 carries one sync log entry and code 5 in insertItems a list
        // of items, apart from the manifest DAO's 2 and 3.
        Object result = DBUtil.performSuspending(database, false, true,
                new DatabaseTransaction(this, 4, entry), cont);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object insertItems(List items, Continuation cont) {
        Object result = DBUtil.performSuspending(database, false, true,
                new DatabaseTransaction(this, 5, items), cont);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object getRecentLogs(String deviceId, int limit, Continuation cont) {
        // The limit goes to RecentSyncLogQuery together with a fixed third argument of 1.
        return DBUtil.performSuspending(database, true, false,
                new RecentSyncLogQuery(deviceId, limit, 1), cont);
    }
}
