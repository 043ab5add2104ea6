/*
 * Implements the manifest DAO as suspending Room calls: each method wraps its SQL work in a small
 * block object and hands it to DBUtil.performSuspending, or to performInTransactionSuspending for
 * the full reset. Queries run read-only without a transaction, and changes run in a write
 * transaction. The block classes are also used by the playlist DAO, which passes other integer
 * codes, so the codes here (f_2 1 to 3, ManifestAssetQuery 0 to 5, DatabaseTransaction 2 and 3)
 * stay apart from those. Write methods pass the suspension marker up unchanged and otherwise
 * return Unit, discarding the block's result.
 */
package app.cache.dao;

import androidx.room.RoomDatabase;
import androidx.room.support.f_2;
import androidx.room.util.DBUtil;

import com.jaltevia.signage.DatabaseTransaction;
import com.jaltevia.signage.MultiEntityInsertAdapter;
import com.jaltevia.signage.cache.ManifestDao;
import com.jaltevia.signage.cache.ManifestEntity;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public final class ManifestDaoImpl implements ManifestDao {
    public final RoomDatabase database;
    public final MultiEntityInsertAdapter insertAdapter;
    public final MultiEntityInsertAdapter updateAdapter;

    public ManifestDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new MultiEntityInsertAdapter(1);
        this.updateAdapter = new MultiEntityInsertAdapter(2);
    }

    @Override
    public Object getManifest(String id, Continuation cont) {
        // The flags are read-only true and in-transaction false, so this lookup takes a reader
        // connection without opening a transaction.
        return DBUtil.performSuspending(database, true, false,
                new f_2(id, 1), cont);
    }

    @Override
    public Object deleteAllAssetsForDevice(String id, Continuation cont) {
        Object result = DBUtil.performSuspending(database, false, true,
                new f_2(id, 2), cont);
        // If the write cannot finish at once, the suspension marker must be returned as is so the
        // caller suspends; returning Unit here would report completion too early.
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object getDownloadedAssetCount(String deviceId, String manifestHash, Continuation cont) {
        // These are the same arguments as getTotalAssetCount takes; only the code, 3 here and 0
        // there, makes the two queries differ.
        return DBUtil.performSuspending(database, true, false,
                new ManifestAssetQuery(deviceId, manifestHash, 3), cont);
    }

    @Override
    public Object getTotalAssetCount(String deviceId, String manifestHash, Continuation cont) {
        return DBUtil.performSuspending(database, true, false,
                new ManifestAssetQuery(deviceId, manifestHash, 0), cont);
    }

    @Override
    public Object getAssetLocalPath(String deviceId, String assetId, Continuation cont) {
        // The second argument is an asset id rather than a manifest hash, and codes 2, 5 and 4 are
        // all that keep these three lookups apart.
        return DBUtil.performSuspending(database, true, false,
                new ManifestAssetQuery(deviceId, assetId, 2), cont);
    }

    @Override
    public Object getPendingAssets(String deviceId, String assetId, Continuation cont) {
        return DBUtil.performSuspending(database, true, false,
                new ManifestAssetQuery(deviceId, assetId, 5), cont);
    }

    @Override
    public Object getAssets(String deviceId, String assetId, Continuation cont) {
        return DBUtil.performSuspending(database, true, false,
                new ManifestAssetQuery(deviceId, assetId, 4), cont);
    }

    @Override
    public Object resetForNewManifest(String manifestId,
                                      ManifestEntity manifest,
                                      List assets,
                                      Continuation cont) {
        // One transaction wraps the whole saver, which receives this DAO with the manifest id,
        // entity and asset list, so all its writes commit or roll back together.
        Object result = DBUtil.performInTransactionSuspending(database,
                new ManifestAssetSaver(this, manifestId, manifest, assets, null), cont);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object upsertManifest(ManifestEntity entity, Continuation cont) {
        // DatabaseTransaction code 3 carries one manifest entity and code 2 in insertAssets a list
        // of assets; the playlist DAO uses 4 and 5.
        Object result = DBUtil.performSuspending(database, false, true,
                new DatabaseTransaction(this, 3, entity), cont);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object getManifestHash(String deviceId, Continuation cont) {
        return DBUtil.performSuspending(database, true, false,
                new f_2(deviceId, 3), cont);
    }

    @Override
    public Object updateActivationState(String state, String manifestId, long downloadedMb, Continuation cont) {
        // DownloadUpdate takes manifest id, size and then state, an order unlike this method's
        // parameters, so the state string goes in last.
        Object result = DBUtil.performSuspending(database, false, true,
                new DownloadUpdate(manifestId, downloadedMb, state), cont);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object insertAssets(List assets, Continuation cont) {
        Object result = DBUtil.performSuspending(database, false, true,
                new DatabaseTransaction(this, 2, assets), cont);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object pruneOldAssets(String deviceId, String currentManifestId, Continuation cont) {
        // ManifestAssetQuery also serves this change: with code 1 it runs with read-only false
        // inside a write transaction rather than as a read.
        Object result = DBUtil.performSuspending(database, false, true,
                new ManifestAssetQuery(deviceId, currentManifestId, 1), cont);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object updateAssetState(String deviceId,
                                   String manifestId,
                                   String localPath,
                                   String state,
                                   long size,
                                   long time,
                                   Continuation cont) {
        // ManifestAssetUpdate takes path, state, size and time first and the device and manifest
        // ids last, reordered from this signature.
        Object result = DBUtil.performSuspending(database, false, true,
                new ManifestAssetUpdate(localPath, state, size, time, deviceId, manifestId), cont);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object updateDownloadProgress(String deviceId, String assetId, int progress, String status, Continuation cont) {
        // This call reaches the StateUpdate constructor taking (String, int, String, String); the
        // playlist DAO reaches a different one by passing its int last.
        Object result = DBUtil.performSuspending(database, false, true,
                new StateUpdate(assetId, progress, status, deviceId), cont);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
