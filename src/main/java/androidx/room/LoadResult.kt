/*
 * Runs one of several unrelated jobs on a single untyped argument, chosen by the kind fixed at
 * construction. The database kinds prepare a statement on the connection they are given and step
 * it. Where the query returns rows, they map each row to a value. They close the statement in a
 * finally block, so it is released even when mapping throws. The other kinds turn a download value
 * into a key string, report a failed publish to the log and the shared device status store, or
 * build text from regex capture groups. Nothing is stored between calls except kind, so one
 * instance can be invoked any number of times.
 */
package androidx.room

import android.util.Log
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.download.DownloadKey
import app.download.DownloadResult
import app.status.DeviceStateStore
import app.status.SyncStatus
import com.jaltevia.signage.mdm.CommandEntity

/**
 * Callback selected by [kind]: statement helpers, command queue queries,
 * publish failure reporting and regex replacement builders.
 */
class LoadResult(val kind: Int) : (Any?) -> Any? {

    /**
     * kind picks the branch and also the type the incoming value must have. Kinds 3, 12–16 and
     * every other value, negatives included, take a connection. Kind 4
     * takes a String, 5 a DownloadResult, 6 a DownloadKey and 7–11 a MatchResult. A wrong type
     * throws ClassCastException.
     */
    override fun invoke(_connection: Any?): Any? {
        // The when is exhaustive through its else branch, so an unlisted kind such as 0, 1, 2 or
        // -1 never fails the dispatch. Such a kind runs the command_queue reset at the bottom.
        return when(kind){
            3 -> {
                val _connection: SQLiteConnection = _connection as SQLiteConnection
                // Counts every row of play_events with no filter, so the result is the table's
                // total size.
                val _sql: String = "SELECT COUNT(*) FROM play_events"
                val _stmt: SQLiteStatement = _connection.prepare(_sql)
                try {
                    val _result: Int
                    // COUNT(*) without GROUP BY yields exactly one row, so step() returns true on
                    // a readable table. The 0 fallback applies only if no row comes back.
                    if (_stmt.step()) {
                        val _tmp: Int
                        // toInt keeps only the low 32 bits of the 64-bit count, so a count above
                        // Int.MAX_VALUE would wrap instead of saturating.
                        _tmp = _stmt.getLong(0).toInt()
                        _result = _tmp
                    } else {
                        _result = 0
                    }
                    // The try block's last expression is the branch value, and the finally block
                    // still runs after it is computed.
                    _result
                } finally {
                    // Runs whether step() succeeded or threw, so the prepared statement is never
                    // left open on the connection.
                    _stmt.close()
                }
            }
            4 -> {
                // A non-String argument throws ClassCastException here, before anything is logged
                // or stored.
                val reason: String = _connection as String
                // Logs at error level under a fixed tag, with the reason appended verbatim.
                Log.e("PlaybackEngineV2", "Publish failed: $reason")
                // Sets the shared device state to ERROR with the same reason text, so readers of
                // DeviceStateStore see the failure and its cause together.
                DeviceStateStore.setStatus(SyncStatus.ERROR, reason)
                // Returns Unit explicitly so this branch, like the write queries, yields a value
                // for the Any? result.
                Unit
            }
            // Returns only the asset id and drops the rest of the download result.
            5 -> (_connection as DownloadResult).assetId
            // Joins the string forms of the two components with a colon. For example, first img
            // and second 42 give img:42. If either part itself contains a colon, the joined key
            // cannot always be split back into the same pair.
            6 -> {val downloadKey = _connection as DownloadKey;"${downloadKey.first}:${downloadKey.second}"}
            // Group 1 is inserted twice. For group 1 equal to opts, the result is "if (opts ==
            // null) opts = ", which ends in a space with no right-hand value. groupValues throws
            // IndexOutOfBoundsException if the regex has no group 1, and yields an empty string
            // for a group that did not take part in the match.
            7 -> {val match = _connection as MatchResult;"if (${match.groupValues[1]} == null) ${match.groupValues[1]} = "}
            // Builds a null-check conditional that repeats group 1. For groups x and y, the result
            // is "(x != null ? x : y)".
            8 -> {val match = _connection as MatchResult;"(${match.groupValues[1]} != null ? ${match.groupValues[1]} : ${match.groupValues[2]})"}
            // Group 1 appears twice, once as the guard and once as the receiver of group 2. For
            // user and name, the result is "(user && user.name)".
            9 -> {val match = _connection as MatchResult;val a = match.groupValues[1];val b = match.groupValues[2];"($a && $a.$b)"}
            // Only group 2 is trimmed, and group 1 is inserted as captured. For x and " 0 ", the
            // result is "(x != null ? x : 0)".
            10 -> {val match = _connection as MatchResult;val a = match.groupValues[1];val b = match.groupValues[2];"($a != null ? $a : ${b.trim()})"}
            // Reads three groups, so the regex must define at least group 3. For o, f and "()",
            // the result is "(o != null ? o.f() : undefined)". For o, f and an empty group 3, the
            // result is "(o != null ? o.f : undefined)".
            11 -> {val match = _connection as MatchResult;val a = match.groupValues[1];val b = match.groupValues[2];val c = match.groupValues[3];when(c.length){0->"($a != null ? $a.$b : undefined)";else ->"($a != null ? $a.$b$c : undefined)"} }
            12 -> {
                val _connection: SQLiteConnection = _connection as SQLiteConnection
                // Selects finished commands whose acknowledgement flag is still 0, oldest
                // completion first. Under SQLite ordering, NULL counts as smallest, so rows with a
                // NULL completedAt come before all others.
                val _sql: String = "\n" +
                        "        SELECT * FROM command_queue\n" +
                        "        WHERE status  = 'DONE'\n" +
                        "          AND ackSent = 0\n" +
                        "        ORDER BY completedAt ASC\n" +
                        "    "
                val _stmt: SQLiteStatement = _connection.prepare(_sql)
                try {
                    // Column positions are looked up by name once, before the row loop, so SELECT
                    // * works whatever the table's column order. getColumnIndexOrThrow throws if a
                    // named column is missing, which fails the call before any row is read.
                    val _columnIndexOfId: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "id")
                    val _columnIndexOfServerId: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "serverId")
                    val _columnIndexOfType: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "type")
                    val _columnIndexOfPayloadJson: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "payloadJson")
                    val _columnIndexOfCategory: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "category")
                    val _columnIndexOfStatus: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "status")
                    val _columnIndexOfCreatedAt: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "createdAt")
                    val _columnIndexOfExecutingAt: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "executingAt")
                    val _columnIndexOfCompletedAt: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "completedAt")
                    val _columnIndexOfAttemptCount: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "attemptCount")
                    val _columnIndexOfMaxRetries: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "maxRetries")
                    val _columnIndexOfIsFatal: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "isFatal")
                    val _columnIndexOfErrorMessage: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "errorMessage")
                    val _columnIndexOfResultPayload: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "resultPayload")
                    val _columnIndexOfAckSent: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "ackSent")
                    // Stays empty when no row matches, so the caller gets an empty list rather
                    // than null.
                    val _result: MutableList<CommandEntity> = ArrayList<CommandEntity>()
                    while (_stmt.step()) {
                        val _item: CommandEntity
                        val _tmpId: Long
                        _tmpId = _stmt.getLong(_columnIndexOfId)
                        val _tmpServerId: String
                        // The id, the text columns and createdAt are read without an isNull check,
                        // unlike the nullable columns handled below.
                        _tmpServerId = _stmt.getText(_columnIndexOfServerId)
                        val _tmpType: String
                        _tmpType = _stmt.getText(_columnIndexOfType)
                        val _tmpPayloadJson: String
                        _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
                        val _tmpCategory: String
                        _tmpCategory = _stmt.getText(_columnIndexOfCategory)
                        val _tmpStatus: String
                        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                        val _tmpCreatedAt: Long
                        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                        // Each nullable column is tested with isNull before reading, so SQL NULL
                        // becomes Kotlin null instead of whatever getLong would report.
                        val _tmpExecutingAt: Long?
                        if (_stmt.isNull(_columnIndexOfExecutingAt)) {
                            _tmpExecutingAt = null
                        } else {
                            _tmpExecutingAt = _stmt.getLong(_columnIndexOfExecutingAt)
                        }
                        val _tmpCompletedAt: Long?
                        if (_stmt.isNull(_columnIndexOfCompletedAt)) {
                            _tmpCompletedAt = null
                        } else {
                            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
                        }
                        val _tmpAttemptCount: Int
                        // Both counters are stored as 64-bit integers and narrowed with toInt,
                        // which keeps only the low 32 bits.
                        _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
                        val _tmpMaxRetries: Int
                        _tmpMaxRetries = _stmt.getLong(_columnIndexOfMaxRetries).toInt()
                        val _tmpIsFatal: Boolean
                        val _tmp: Int
                        _tmp = _stmt.getLong(_columnIndexOfIsFatal).toInt()
                        // Booleans are stored as integers, and any nonzero value counts as true.
                        // For example, 1 and 2 both give true, and only 0 gives false.
                        _tmpIsFatal = _tmp != 0
                        val _tmpErrorMessage: String?
                        if (_stmt.isNull(_columnIndexOfErrorMessage)) {
                            _tmpErrorMessage = null
                        } else {
                            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
                        }
                        val _tmpResultPayload: String?
                        if (_stmt.isNull(_columnIndexOfResultPayload)) {
                            _tmpResultPayload = null
                        } else {
                            _tmpResultPayload = _stmt.getText(_columnIndexOfResultPayload)
                        }
                        val _tmpAckSent: Boolean
                        val _tmp_1: Int
                        _tmp_1 = _stmt.getLong(_columnIndexOfAckSent).toInt()
                        // Same rule as isFatal: a stored 0 means not yet acknowledged, which is
                        // also the value the WHERE clause filters on.
                        _tmpAckSent = _tmp_1 != 0
                        // The fifteen arguments are positional, so their order must match
                        // CommandEntity's constructor exactly. Swapping two String or two Long
                        // columns would compile and silently mix up the fields.
                        _item =
                            CommandEntity(_tmpId,_tmpServerId,_tmpType,_tmpPayloadJson,_tmpCategory,_tmpStatus,_tmpCreatedAt,_tmpExecutingAt,_tmpCompletedAt,_tmpAttemptCount,_tmpMaxRetries,_tmpIsFatal,_tmpErrorMessage,_tmpResultPayload,_tmpAckSent)
                        _result.add(_item)
                    }
                    // Rows are returned in the ORDER BY order, oldest completion first.
                    _result
                } finally {
                    _stmt.close()
                }
            }
            13 -> {
                val _connection: SQLiteConnection = _connection as SQLiteConnection
                // Keeps the 500 most recently completed rows among DONE and FAILED and deletes all
                // other rows with those two statuses. PENDING and EXECUTING rows are never
                // touched. With 520 finished rows, the 20 with the oldest completedAt are removed.
                // NULL completedAt sorts last under DESC, so such rows are the first to fall
                // outside the kept 500. Ties at the boundary are resolved in no guaranteed order.
                val _sql: String = "\n" +
                        "        DELETE FROM command_queue\n" +
                        "        WHERE status IN ('DONE', 'FAILED')\n" +
                        "          AND id NOT IN (\n" +
                        "              SELECT id FROM command_queue\n" +
                        "              WHERE status IN ('DONE', 'FAILED')\n" +
                        "              ORDER BY completedAt DESC\n" +
                        "              LIMIT 500\n" +
                        "          )\n" +
                        "    "
                val _stmt: SQLiteStatement = _connection.prepare(_sql)
                try {
                    // A single step runs the whole DELETE. Its boolean result is ignored because a
                    // DELETE returns no rows.
                    _stmt.step()
                } finally {
                    _stmt.close()
                }
                // Write branches return Unit, so a caller reading the result of kinds 13 and 16 or
                // the default reset gets no row count.
                Unit
            }
            14 -> {
                val _connection: SQLiteConnection = _connection as SQLiteConnection
                // Lists commands currently marked EXECUTING, the oldest created first.
                val _sql: String = "\n" +
                        "        SELECT * FROM command_queue\n" +
                        "        WHERE status = 'EXECUTING'\n" +
                        "        ORDER BY createdAt ASC\n" +
                        "    "
                val _stmt: SQLiteStatement = _connection.prepare(_sql)
                try {
                    // The column lookup and row mapping repeat kind 12 exactly. A change to
                    // command_queue's columns or to CommandEntity has to be made in the copies
                    // under kinds 12, 14 and 15 alike.
                    val _columnIndexOfId: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "id")
                    val _columnIndexOfServerId: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "serverId")
                    val _columnIndexOfType: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "type")
                    val _columnIndexOfPayloadJson: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "payloadJson")
                    val _columnIndexOfCategory: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "category")
                    val _columnIndexOfStatus: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "status")
                    val _columnIndexOfCreatedAt: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "createdAt")
                    val _columnIndexOfExecutingAt: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "executingAt")
                    val _columnIndexOfCompletedAt: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "completedAt")
                    val _columnIndexOfAttemptCount: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "attemptCount")
                    val _columnIndexOfMaxRetries: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "maxRetries")
                    val _columnIndexOfIsFatal: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "isFatal")
                    val _columnIndexOfErrorMessage: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "errorMessage")
                    val _columnIndexOfResultPayload: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "resultPayload")
                    val _columnIndexOfAckSent: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "ackSent")
                    val _result: MutableList<CommandEntity> = ArrayList<CommandEntity>()
                    while (_stmt.step()) {
                        val _item: CommandEntity
                        val _tmpId: Long
                        _tmpId = _stmt.getLong(_columnIndexOfId)
                        val _tmpServerId: String
                        _tmpServerId = _stmt.getText(_columnIndexOfServerId)
                        val _tmpType: String
                        _tmpType = _stmt.getText(_columnIndexOfType)
                        val _tmpPayloadJson: String
                        _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
                        val _tmpCategory: String
                        _tmpCategory = _stmt.getText(_columnIndexOfCategory)
                        val _tmpStatus: String
                        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                        val _tmpCreatedAt: Long
                        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                        val _tmpExecutingAt: Long?
                        if (_stmt.isNull(_columnIndexOfExecutingAt)) {
                            _tmpExecutingAt = null
                        } else {
                            _tmpExecutingAt = _stmt.getLong(_columnIndexOfExecutingAt)
                        }
                        val _tmpCompletedAt: Long?
                        if (_stmt.isNull(_columnIndexOfCompletedAt)) {
                            _tmpCompletedAt = null
                        } else {
                            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
                        }
                        val _tmpAttemptCount: Int
                        _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
                        val _tmpMaxRetries: Int
                        _tmpMaxRetries = _stmt.getLong(_columnIndexOfMaxRetries).toInt()
                        val _tmpIsFatal: Boolean
                        val _tmp: Int
                        _tmp = _stmt.getLong(_columnIndexOfIsFatal).toInt()
                        _tmpIsFatal = _tmp != 0
                        val _tmpErrorMessage: String?
                        if (_stmt.isNull(_columnIndexOfErrorMessage)) {
                            _tmpErrorMessage = null
                        } else {
                            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
                        }
                        val _tmpResultPayload: String?
                        if (_stmt.isNull(_columnIndexOfResultPayload)) {
                            _tmpResultPayload = null
                        } else {
                            _tmpResultPayload = _stmt.getText(_columnIndexOfResultPayload)
                        }
                        val _tmpAckSent: Boolean
                        val _tmp_1: Int
                        _tmp_1 = _stmt.getLong(_columnIndexOfAckSent).toInt()
                        _tmpAckSent = _tmp_1 != 0
                        _item =
                            CommandEntity(_tmpId,_tmpServerId,_tmpType,_tmpPayloadJson,_tmpCategory,_tmpStatus,_tmpCreatedAt,_tmpExecutingAt,_tmpCompletedAt,_tmpAttemptCount,_tmpMaxRetries,_tmpIsFatal,_tmpErrorMessage,_tmpResultPayload,_tmpAckSent)
                        _result.add(_item)
                    }
                    // Empty when nothing is EXECUTING, for example right after the default branch
                    // has reset those rows.
                    _result
                } finally {
                    _stmt.close()
                }
            }
            15 -> {
                val _connection: SQLiteConnection = _connection as SQLiteConnection
                // Lists waiting commands in creation order, so the first element is the oldest
                // PENDING row.
                val _sql: String = "\n" +
                        "        SELECT * FROM command_queue\n" +
                        "        WHERE status = 'PENDING'\n" +
                        "        ORDER BY createdAt ASC\n" +
                        "    "
                val _stmt: SQLiteStatement = _connection.prepare(_sql)
                try {
                    // Columns are resolved by name here too, so the mapping below does not depend
                    // on the table's column order.
                    val _columnIndexOfId: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "id")
                    val _columnIndexOfServerId: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "serverId")
                    val _columnIndexOfType: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "type")
                    val _columnIndexOfPayloadJson: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "payloadJson")
                    val _columnIndexOfCategory: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "category")
                    val _columnIndexOfStatus: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "status")
                    val _columnIndexOfCreatedAt: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "createdAt")
                    val _columnIndexOfExecutingAt: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "executingAt")
                    val _columnIndexOfCompletedAt: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "completedAt")
                    val _columnIndexOfAttemptCount: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "attemptCount")
                    val _columnIndexOfMaxRetries: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "maxRetries")
                    val _columnIndexOfIsFatal: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "isFatal")
                    val _columnIndexOfErrorMessage: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "errorMessage")
                    val _columnIndexOfResultPayload: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "resultPayload")
                    val _columnIndexOfAckSent: Int = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
                        "ackSent")
                    val _result: MutableList<CommandEntity> = ArrayList<CommandEntity>()
                    while (_stmt.step()) {
                        val _item: CommandEntity
                        val _tmpId: Long
                        _tmpId = _stmt.getLong(_columnIndexOfId)
                        val _tmpServerId: String
                        _tmpServerId = _stmt.getText(_columnIndexOfServerId)
                        val _tmpType: String
                        _tmpType = _stmt.getText(_columnIndexOfType)
                        val _tmpPayloadJson: String
                        _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
                        val _tmpCategory: String
                        _tmpCategory = _stmt.getText(_columnIndexOfCategory)
                        val _tmpStatus: String
                        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                        val _tmpCreatedAt: Long
                        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                        val _tmpExecutingAt: Long?
                        if (_stmt.isNull(_columnIndexOfExecutingAt)) {
                            _tmpExecutingAt = null
                        } else {
                            _tmpExecutingAt = _stmt.getLong(_columnIndexOfExecutingAt)
                        }
                        val _tmpCompletedAt: Long?
                        if (_stmt.isNull(_columnIndexOfCompletedAt)) {
                            _tmpCompletedAt = null
                        } else {
                            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
                        }
                        val _tmpAttemptCount: Int
                        _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
                        val _tmpMaxRetries: Int
                        _tmpMaxRetries = _stmt.getLong(_columnIndexOfMaxRetries).toInt()
                        val _tmpIsFatal: Boolean
                        val _tmp: Int
                        _tmp = _stmt.getLong(_columnIndexOfIsFatal).toInt()
                        _tmpIsFatal = _tmp != 0
                        val _tmpErrorMessage: String?
                        if (_stmt.isNull(_columnIndexOfErrorMessage)) {
                            _tmpErrorMessage = null
                        } else {
                            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
                        }
                        val _tmpResultPayload: String?
                        if (_stmt.isNull(_columnIndexOfResultPayload)) {
                            _tmpResultPayload = null
                        } else {
                            _tmpResultPayload = _stmt.getText(_columnIndexOfResultPayload)
                        }
                        val _tmpAckSent: Boolean
                        val _tmp_1: Int
                        _tmp_1 = _stmt.getLong(_columnIndexOfAckSent).toInt()
                        _tmpAckSent = _tmp_1 != 0
                        _item =
                            CommandEntity(_tmpId,_tmpServerId,_tmpType,_tmpPayloadJson,_tmpCategory,_tmpStatus,_tmpCreatedAt,_tmpExecutingAt,_tmpCompletedAt,_tmpAttemptCount,_tmpMaxRetries,_tmpIsFatal,_tmpErrorMessage,_tmpResultPayload,_tmpAckSent)
                        _result.add(_item)
                    }
                    // Returned in createdAt order, and rows with equal createdAt come back in no
                    // guaranteed order.
                    _result
                } finally {
                    _stmt.close()
                }
            }
            16 -> {
                val _connection: SQLiteConnection = _connection as SQLiteConnection
                // Deletes every row of command_queue whatever its status. That includes
                // unacknowledged DONE rows that kind 12 would otherwise return.
                val _sql: String = "DELETE FROM command_queue"
                val _stmt: SQLiteStatement = _connection.prepare(_sql)
                try {
                    // One step executes the unconditional DELETE, and the statement is closed in
                    // finally even if it throws.
                    _stmt.step()
                } finally {
                    _stmt.close()
                }
                Unit
            }
            else -> {
                val _connection: SQLiteConnection = _connection as SQLiteConnection
                // Moves every EXECUTING row back to PENDING and clears executingAt. attemptCount
                // and the other columns are left unchanged. The rows then appear in kind 15's list
                // and no longer in kind 14's.
                val _sql: String = "\n" +
                        "        UPDATE command_queue\n" +
                        "        SET status      = 'PENDING',\n" +
                        "            executingAt = NULL\n" +
                        "        WHERE status = 'EXECUTING'\n" +
                        "    "
                val _stmt: SQLiteStatement = _connection.prepare(_sql)
                try {
                    // A single step applies the UPDATE to all matching rows at once.
                    _stmt.step()
                } finally {
                    _stmt.close()
                }
                Unit
            }
        }
    }
}
