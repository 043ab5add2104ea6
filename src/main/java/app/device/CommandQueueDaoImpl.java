package app.device;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;

import app.cache.dao.DownloadUpdate;
import dao.StatusUpdate;

import com.jaltevia.signage.DatabaseTransaction;
import com.jaltevia.signage.MultiEntityInsertAdapter;
import com.jaltevia.signage.mdm.CommandEntity;
import com.jaltevia.signage.mdm.CommandQueueDao;

public final class CommandQueueDaoImpl implements CommandQueueDao {
    public final RoomDatabase __db;
    public final MultiEntityInsertAdapter insertionAdapter;

    public CommandQueueDaoImpl(RoomDatabase database) {
        this.__db = database;
        this.insertionAdapter = new MultiEntityInsertAdapter(5);
    }

    @Override
    public Object insert(CommandEntity commandEntity, t6.d_2 continuation) {
        // Writes pass (false, true): not read-only and wrapped in a transaction. Reads below pass
        // (true, false).
        return DBUtil.performSuspending(this.__db, false, true, new DatabaseTransaction(this, 6, commandEntity), continuation);
    }

    @Override
    public Object getByCategory(String category, t6.d_2 continuation) {
        // getByCategory, isDone and markAckSent share f_2 and differ only in the number passed;
        // reusing a number would run another method's statement.
        return DBUtil.performSuspending(this.__db, true, false, new androidx.room.support.f_2(category, 16), continuation);
    }

    @Override
    public Object isDone(String id, t6.d_2 continuation) {
        return DBUtil.performSuspending(this.__db, true, false, new androidx.room.support.f_2(id, 15), continuation);
    }

    @Override
    public Object markDone(String id, long time, t6.d_2 continuation) {
        // Writes discard the block's result: they return the suspend marker if the call suspended,
        // otherwise p6.l_2.a.
        return DBUtil.performSuspending(this.__db, false, true, new StatusUpdate(time, id, 2), continuation) == u6.a_2.COROUTINE_SUSPENDED
                ? u6.a_2.COROUTINE_SUSPENDED
                : p6.l_2.a;
    }

    @Override
    public Object markFailed(String id, String error, boolean retry, long time, t6.d_2 continuation) {
        return DBUtil.performSuspending(this.__db, false, true, new MarkCommandFailed(time, error, retry, id), continuation) == u6.a_2.COROUTINE_SUSPENDED
                ? u6.a_2.COROUTINE_SUSPENDED
                : p6.l_2.a;
    }

    @Override
    public Object clearAll(t6.d_2 continuation) {
        // The g_2 calls are told apart only by their number (12 to 17); each method must keep its
        // own.
        return DBUtil.performSuspending(this.__db, false, true, new androidx.room.g_2(16), continuation) == u6.a_2.COROUTINE_SUSPENDED
                ? u6.a_2.COROUTINE_SUSPENDED
                : p6.l_2.a;
    }

    @Override
    public Object getPending(t6.d_2 continuation) {
        return DBUtil.performSuspending(this.__db, true, false, new androidx.room.g_2(15), continuation);
    }

    @Override
    public Object getRetryable(long time, t6.d_2 continuation) {
        return DBUtil.performSuspending(this.__db, true, false, new androidx.room.support.d_2(time, 4), continuation);
    }

    @Override
    public Object getStuckExecuting(t6.d_2 continuation) {
        return DBUtil.performSuspending(this.__db, true, false, new androidx.room.g_2(14), continuation);
    }

    @Override
    public Object markAckSent(String id, t6.d_2 continuation) {
        return DBUtil.performSuspending(this.__db, false, true, new androidx.room.support.f_2(id, 17), continuation) == u6.a_2.COROUTINE_SUSPENDED
                ? u6.a_2.COROUTINE_SUSPENDED
                : p6.l_2.a;
    }

    @Override
    public Object markDoneWithResult(String id, String result, long time, t6.d_2 continuation) {
        return DBUtil.performSuspending(this.__db, false, true, new DownloadUpdate(time, result, id), continuation) == u6.a_2.COROUTINE_SUSPENDED
                ? u6.a_2.COROUTINE_SUSPENDED
                : p6.l_2.a;
    }

    @Override
    public Object resetStuckExecuting(t6.d_2 continuation) {
        return DBUtil.performSuspending(this.__db, false, true, new androidx.room.g_2(17), continuation) == u6.a_2.COROUTINE_SUSPENDED
                ? u6.a_2.COROUTINE_SUSPENDED
                : p6.l_2.a;
    }

    @Override
    public Object cancelPending(String id, long time, t6.d_2 continuation) {
        return DBUtil.performSuspending(this.__db, false, true, new StatusUpdate(time, id, 1), continuation) == u6.a_2.COROUTINE_SUSPENDED
                ? u6.a_2.COROUTINE_SUSPENDED
                : p6.l_2.a;
    }

    @Override
    public Object getPendingAcks(t6.d_2 continuation) {
        return DBUtil.performSuspending(this.__db, true, false, new androidx.room.g_2(12), continuation);
    }

    @Override
    public Object trimCompleted(t6.d_2 continuation) {
        return DBUtil.performSuspending(this.__db, false, true, new androidx.room.g_2(13), continuation) == u6.a_2.COROUTINE_SUSPENDED
                ? u6.a_2.COROUTINE_SUSPENDED
                : p6.l_2.a;
    }

    @Override
    public Object markExecuting(String id, long time, t6.d_2 continuation) {
        return DBUtil.performSuspending(this.__db, false, true, new StatusUpdate(time, id, 3), continuation) == u6.a_2.COROUTINE_SUSPENDED
                ? u6.a_2.COROUTINE_SUSPENDED
                : p6.l_2.a;
    }
}
