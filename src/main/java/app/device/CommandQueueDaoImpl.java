/*
 * Implements the command queue DAO on a Room database: every method hands one small block object
 * to DBUtil.performSuspending and returns what that call returns, so each method is a suspend call
 * driven by the given continuation. Queries pass isReadOnly true and no transaction, while every
 * insert, update or delete passes false and true, so it runs writable inside a transaction.
 * Several methods share a block class and are told apart only by the values given to its
 * constructor, so those values fix which statement runs.
 */
package app.device;

import androidx.room.LoadResult;
import androidx.room.RoomDatabase;
import androidx.room.support.CommandRetryQueryFunction;
import androidx.room.util.DBUtil;

import app.cache.dao.DownloadUpdate;
import dao.StatusUpdate;

import com.jaltevia.signage.DatabaseTransaction;
import com.jaltevia.signage.MultiEntityInsertAdapter;
import com.jaltevia.signage.mdm.CommandEntity;
import com.jaltevia.signage.mdm.CommandQueueDao;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public final class CommandQueueDaoImpl implements CommandQueueDao {
    /**
     * The database every block runs against; all methods share it and none holds a connection of
     * its own.
     */
    public final RoomDatabase __db;
    public final MultiEntityInsertAdapter insertionAdapter;

    public CommandQueueDaoImpl(RoomDatabase database) {
        this.__db = database;
        // Built once per DAO with the argument 5; no method here reads it directly.
        this.insertionAdapter = new MultiEntityInsertAdapter(5);
    }

    @Override
    public Object insert(CommandEntity commandEntity, Continuation continuation) {
        // The block receives this DAO, the number 6 and the entity, and unlike the other writes
        // its result is returned as is rather than mapped to Unit.
        return DBUtil.performSuspending(this.__db, false, true, new DatabaseTransaction(this, 6, commandEntity), continuation);
    }

    @Override
    public Object getByCategory(String category, Continuation continuation) {
        // getByCategory, isDone and markAckSent build the same block class with 16, 15 and 17 next
        // to their argument, so those numbers must stay distinct and matched to their method.
        return DBUtil.performSuspending(this.__db, true, false, new androidx.room.support.f_2(category, 16), continuation);
    }

    @Override
    public Object isDone(String id, Continuation continuation) {
        return DBUtil.performSuspending(this.__db, true, false, new androidx.room.support.f_2(id, 15), continuation);
    }

    @Override
    public Object markDone(String id, long time, Continuation continuation) {
        // Writes discard the block's result: they return the suspend marker if the call suspended,
        // otherwise Unit.INSTANCE.
        return DBUtil.performSuspending(this.__db, false, true, new StatusUpdate(time, id, 2), continuation) == CoroutineSingletons.COROUTINE_SUSPENDED
                ? CoroutineSingletons.COROUTINE_SUSPENDED
                : Unit.INSTANCE;
    }

    @Override
    public Object markFailed(String id, String error, boolean isFatal, long time, Continuation continuation) {
        // The block takes time, message, fatal flag and id in that order, unlike the id-first
        // order of this method's parameters.
        return DBUtil.performSuspending(this.__db, false, true, new MarkCommandFailed(time, error, isFatal, id), continuation) == CoroutineSingletons.COROUTINE_SUSPENDED
                ? CoroutineSingletons.COROUTINE_SUSPENDED
                : Unit.INSTANCE;
    }

    @Override
    public Object clearAll(Continuation continuation) {
        // The LoadResult calls are told apart only by their number (12 to 17); each method must keep its
        // own.
        return DBUtil.performSuspending(this.__db, false, true, new LoadResult(16), continuation) == CoroutineSingletons.COROUTINE_SUSPENDED
                ? CoroutineSingletons.COROUTINE_SUSPENDED
                : Unit.INSTANCE;
    }

    @Override
    public Object getPending(Continuation continuation) {
        // Like getStuckExecuting and getPendingAcks, this read returns the block's result to the
        // caller unchanged.
        return DBUtil.performSuspending(this.__db, true, false, new LoadResult(15), continuation);
    }

    @Override
    public Object getRetryable(long time, Continuation continuation) {
        // The time goes to the block together with the number 4.
        return DBUtil.performSuspending(this.__db, true, false, new CommandRetryQueryFunction(time, 4), continuation);
    }

    @Override
    public Object getStuckExecuting(Continuation continuation) {
        return DBUtil.performSuspending(this.__db, true, false, new LoadResult(14), continuation);
    }

    @Override
    public Object markAckSent(String id, Continuation continuation) {
        return DBUtil.performSuspending(this.__db, false, true, new androidx.room.support.f_2(id, 17), continuation) == CoroutineSingletons.COROUTINE_SUSPENDED
                ? CoroutineSingletons.COROUTINE_SUSPENDED
                : Unit.INSTANCE;
    }

    @Override
    public Object markDoneWithResult(String id, String result, long time, Continuation continuation) {
        // The result text travels with the time and id in a DownloadUpdate block, in the order
        // time, result, id.
        return DBUtil.performSuspending(this.__db, false, true, new DownloadUpdate(time, result, id), continuation) == CoroutineSingletons.COROUTINE_SUSPENDED
                ? CoroutineSingletons.COROUTINE_SUSPENDED
                : Unit.INSTANCE;
    }

    @Override
    public Object resetStuckExecuting(Continuation continuation) {
        return DBUtil.performSuspending(this.__db, false, true, new LoadResult(17), continuation) == CoroutineSingletons.COROUTINE_SUSPENDED
                ? CoroutineSingletons.COROUTINE_SUSPENDED
                : Unit.INSTANCE;
    }

    @Override
    public Object cancelPending(String id, long time, Continuation continuation) {
        // markDone, cancelPending and markExecuting share StatusUpdate and differ only in the last
        // number, 2, 1 and 3, so that number alone separates the three updates.
        return DBUtil.performSuspending(this.__db, false, true, new StatusUpdate(time, id, 1), continuation) == CoroutineSingletons.COROUTINE_SUSPENDED
                ? CoroutineSingletons.COROUTINE_SUSPENDED
                : Unit.INSTANCE;
    }

    @Override
    public Object getPendingAcks(Continuation continuation) {
        return DBUtil.performSuspending(this.__db, true, false, new LoadResult(12), continuation);
    }

    @Override
    public Object trimCompleted(Continuation continuation) {
        return DBUtil.performSuspending(this.__db, false, true, new LoadResult(13), continuation) == CoroutineSingletons.COROUTINE_SUSPENDED
                ? CoroutineSingletons.COROUTINE_SUSPENDED
                : Unit.INSTANCE;
    }

    @Override
    public Object markExecuting(String id, long time, Continuation continuation) {
        return DBUtil.performSuspending(this.__db, false, true, new StatusUpdate(time, id, 3), continuation) == CoroutineSingletons.COROUTINE_SUSPENDED
                ? CoroutineSingletons.COROUTINE_SUSPENDED
                : Unit.INSTANCE;
    }
}
