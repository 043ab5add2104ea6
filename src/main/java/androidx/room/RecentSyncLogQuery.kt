/*
 * Reads the newest sync_log rows for one device and maps each row to a SyncLogEntry. The
 * constructor fixes the device id argument, the row cap and kind. Each invoke binds the first two
 * into a parameterized query on the connection passed in, steps through the rows and closes the
 * statement in a finally block. The when has only an else branch, so every kind, 0 included, runs
 * this same query.
 */
package androidx.room

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.jaltevia.signage.cache.SyncLogEntry
import java.io.Serializable

/**
 * Callback selected by [kind]: 0 forwards to the ambiguous column resolver,
 * any other value reads the latest sync log entries of a device, up to [limit] rows.
 */
class RecentSyncLogQuery(val argument: Serializable, val limit : Int, val kind: Int) : (Any?) -> Any? {
    /**
     * The incoming value must be an SQLiteConnection, and a mismatch throws ClassCastException.
     */
    override fun invoke(_connection: Any?): Any? {
        return when(kind){
            else -> {
                // argument must be the device id as a String.
                val deviceId: String = argument as String
                // Cast after argument, so a wrong argument type fails before the connection is
                // checked.
                val _connection: SQLiteConnection = _connection as SQLiteConnection
                // Newest entries come first. SQLite treats a negative LIMIT as no limit, and a
                // limit of 0 returns no rows.
                val _sql: String = "\n" +
                        "        SELECT * FROM sync_log\n" +
                        "        WHERE deviceId = ?\n" +
                        "        ORDER BY timestamp DESC\n" +
                        "        LIMIT ?\n" +
                        "    "
                val _stmt: SQLiteStatement = _connection.prepare(_sql)
                try {
                    // Bind indices start at 1 and follow the order of the ? marks: device id
                    // first, then the row cap.
                    var _argIndex: Int = 1
                    _stmt.bindText(_argIndex, deviceId)
                    _argIndex = 2
                    _stmt.bindLong(_argIndex, limit.toLong())
                    // Columns are resolved by name once, before stepping. getColumnIndexOrThrow
                    // throws if any of them is missing.
                    val _columnIndexOfRowId: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "rowId")
                    val _columnIndexOfDeviceId: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "deviceId")
                    val _columnIndexOfTimestamp: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "timestamp")
                    val _columnIndexOfSuccess: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "success")
                    val _columnIndexOfItemCount: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "itemCount")
                    val _columnIndexOfPlaylistId: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "playlistId")
                    val _columnIndexOfPlaylistName: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "playlistName")
                    val _columnIndexOfErrorMessage: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "errorMessage")
                    val _columnIndexOfServedFromCache: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "servedFromCache")
                    val _columnIndexOfCacheAgeMs: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "cacheAgeMs")
                    val _result: MutableList<SyncLogEntry> = ArrayList<SyncLogEntry>()
                    while (_stmt.step()) {
                        val _item: SyncLogEntry
                        val _tmpRowId: Long
                        _tmpRowId = _stmt.getLong(_columnIndexOfRowId)
                        val _tmpDeviceId: String
                        _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
                        val _tmpTimestamp: Long
                        _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                        val _tmpSuccess: Boolean
                        val _tmp: Int
                        // Any nonzero stored value counts as success, and only 0 means failure.
                        _tmp = _stmt.getLong(_columnIndexOfSuccess).toInt()
                        _tmpSuccess = _tmp != 0
                        val _tmpItemCount: Int
                        _tmpItemCount = _stmt.getLong(_columnIndexOfItemCount).toInt()
                        val _tmpPlaylistId: Int
                        // playlistId is stored as a 64-bit integer and narrowed to Int, keeping
                        // only its low 32 bits.
                        _tmpPlaylistId = _stmt.getLong(_columnIndexOfPlaylistId).toInt()
                        val _tmpPlaylistName: String
                        // playlistName and errorMessage are read as text with no isNull check.
                        _tmpPlaylistName = _stmt.getText(_columnIndexOfPlaylistName)
                        val _tmpErrorMessage: String
                        _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
                        val _tmpServedFromCache: Boolean
                        val _tmp_1: Int
                        _tmp_1 = _stmt.getLong(_columnIndexOfServedFromCache).toInt()
                        _tmpServedFromCache = _tmp_1 != 0
                        val _tmpCacheAgeMs: Long
                        _tmpCacheAgeMs = _stmt.getLong(_columnIndexOfCacheAgeMs)
                        // The ten constructor arguments are positional, so their order must match
                        // SyncLogEntry's parameters.
                        _item =
                            SyncLogEntry(_tmpRowId,_tmpDeviceId,_tmpTimestamp,_tmpSuccess,_tmpItemCount,_tmpPlaylistId,_tmpPlaylistName,_tmpErrorMessage,_tmpServedFromCache,_tmpCacheAgeMs)
                        _result.add(_item)
                    }
                    // Holds at most limit entries for a non-negative limit, newest first, and is
                    // empty when the device has no rows.
                    _result
                } finally {
                    // Closes the statement after the list is built or after any exception during
                    // binding or mapping.
                    _stmt.close()
                }
            }
        }
    }
}
