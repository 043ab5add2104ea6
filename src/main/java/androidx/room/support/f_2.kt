/*
 * Runs one per-device action chosen by operation, using deviceId as its only argument. Sixteen of
 * the actions read, count, delete or update rows in manifest_state, manifest_assets,
 * cached_playlist_items, sync_log and command_queue. One action builds a prefixed string without
 * touching the database. Each database branch follows the same path: cast the argument, prepare
 * the SQL, bind deviceId to every placeholder, step, and map the result into an entity, a list, a
 * count or a nullable scalar. The statement is then closed in a finally block. Both fields are
 * fixed at construction and nothing else is stored, so one instance always performs the same
 * action on each call.
 */
package androidx.room.support

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.jaltevia.signage.cache.CachedPlaylistItem
import com.jaltevia.signage.cache.ManifestEntity
import com.jaltevia.signage.cache.SyncLogEntry
import com.jaltevia.signage.mdm.CommandEntity

// One function object for several small actions; [operation] picks the action and
// [deviceId] is the string argument bound to it.
class f_2(
    val deviceId: String,
    val operation: Int
) : (Any?) -> Any? {

    /**
     * The argument's type depends on [operation]: 14 expects a String, and every
     * other value expects a SQLiteConnection. A mismatch fails with ClassCastException at the cast
     * inside the branch, before any SQL runs.
     */
    override fun invoke(connection: Any?): Any? {

        // Codes 1 through 16 each have their own branch. Any other value, including 0 or a
        // negative number, takes the else branch and runs the ackSent update, so an unlisted code
        // writes to command_queue instead of failing.
        when (operation) {

            // Loads the manifest_state row for deviceId into a ManifestEntity, or returns null
            // when none matches. LIMIT 1 means only the first step matters.
            1 -> {
                connection as SQLiteConnection
                val _sql: String = "SELECT * FROM manifest_state WHERE deviceId = ? LIMIT 1"
                // prepare runs before try, so if preparing throws there is no statement to close.
                // Once it is prepared, the finally block closes it on every exit, both return and
                // exception.
                val _stmt: SQLiteStatement = connection.prepare(_sql)
                try {
                    // SQLite placeholder indexes are 1-based, so the single ? is bound at index 1.
                    var _argIndex: Int = 1
                    _stmt.bindText(_argIndex, deviceId)
                    // Indexes are resolved by column name from the SELECT * result, so the order
                    // of columns in the table does not matter. A missing or renamed column throws
                    // here, before step reads any row.
                    val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
                    val _columnIndexOfManifestHash: Int = getColumnIndexOrThrow(_stmt, "manifestHash")
                    val _columnIndexOfManifestJson: Int = getColumnIndexOrThrow(_stmt, "manifestJson")
                    val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
                    val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
                    val _columnIndexOfContentName: Int = getColumnIndexOrThrow(_stmt, "contentName")
                    val _columnIndexOfTemplateId: Int = getColumnIndexOrThrow(_stmt, "templateId")
                    val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_stmt, "playlistId")
                    val _columnIndexOfIsImmediate: Int = getColumnIndexOrThrow(_stmt, "isImmediate")
                    val _columnIndexOfScheduleStartMs: Int = getColumnIndexOrThrow(_stmt, "scheduleStartMs")
                    val _columnIndexOfScheduleEndMs: Int = getColumnIndexOrThrow(_stmt, "scheduleEndMs")
                    val _columnIndexOfTotalAssets: Int = getColumnIndexOrThrow(_stmt, "totalAssets")
                    val _columnIndexOfDownloadedAssets: Int = getColumnIndexOrThrow(_stmt, "downloadedAssets")
                    val _columnIndexOfDownloadState: Int = getColumnIndexOrThrow(_stmt, "downloadState")
                    val _columnIndexOfLocalPlayUri: Int = getColumnIndexOrThrow(_stmt, "localPlayUri")
                    val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
                    val _columnIndexOfActivatedAt: Int = getColumnIndexOrThrow(_stmt, "activatedAt")
                    val _columnIndexOfPublishJobId: Int = getColumnIndexOrThrow(_stmt, "publishJobId")
                    // Declared without a value and assigned in both branches of the following if,
                    // so the compiler checks that it is set exactly once before the return.
                    val _result: ManifestEntity?
                    if (_stmt.step()) {
                        // Only contentId, templateId, playlistId, the two schedule times,
                        // localPlayUri, activatedAt and publishJobId are checked with isNull and
                        // may be null; every other column is read directly. Integer columns come
                        // back as Long and are narrowed with toInt, which keeps the low 32 bits.
                        // isImmediate becomes true for any non-zero value, so both 1 and 2 map to
                        // true.
                        _result =
                            ManifestEntity(
                                deviceId =
                                    _stmt.getText(
                                        _columnIndexOfDeviceId
                                    ),
                                manifestHash =
                                    _stmt.getText(
                                        _columnIndexOfManifestHash
                                    ),
                                manifestJson =
                                    _stmt.getText(
                                        _columnIndexOfManifestJson
                                    ),
                                contentType =
                                    _stmt.getText(
                                        _columnIndexOfContentType
                                    ),
                                contentId = if (_stmt.isNull(_columnIndexOfContentId)) null else _stmt.getText(_columnIndexOfContentId),
                                contentName =
                                    _stmt.getText(
                                        _columnIndexOfContentName
                                    ),
                                templateId = if (_stmt.isNull(_columnIndexOfTemplateId)) null else _stmt.getText(_columnIndexOfTemplateId),
                                playlistId = if (_stmt.isNull(_columnIndexOfPlaylistId)) null else _stmt.getLong(_columnIndexOfPlaylistId).toInt(),
                                isImmediate =
                                    _stmt.getLong(
                                        _columnIndexOfIsImmediate
                                    ).toInt() != 0,
                                scheduleStartMs = if (_stmt.isNull(_columnIndexOfScheduleStartMs)) null else _stmt.getLong(_columnIndexOfScheduleStartMs),
                                scheduleEndMs = if (_stmt.isNull(_columnIndexOfScheduleEndMs)) null else _stmt.getLong(_columnIndexOfScheduleEndMs),
                                totalAssets =
                                    _stmt.getLong(
                                        _columnIndexOfTotalAssets
                                    ).toInt(),
                                downloadedAssets =
                                    _stmt.getLong(
                                        _columnIndexOfDownloadedAssets
                                    ).toInt(),
                                downloadState =
                                    _stmt.getText(
                                        _columnIndexOfDownloadState
                                    ),
                                localPlayUri = if (_stmt.isNull(_columnIndexOfLocalPlayUri)) null else _stmt.getText(_columnIndexOfLocalPlayUri),
                                receivedAt =
                                    _stmt.getLong(
                                        _columnIndexOfReceivedAt
                                    ),
                                activatedAt = if (_stmt.isNull(_columnIndexOfActivatedAt)) null else _stmt.getLong(_columnIndexOfActivatedAt),
                                publishJobId = if (_stmt.isNull(_columnIndexOfPublishJobId)) null else _stmt.getLong(_columnIndexOfPublishJobId).toInt(),
                            )
                    } else {
                        // No matching row gives null rather than an exception, so callers must
                        // handle the absent case.
                        _result = null
                    }
                    // Returning inside try still runs finally, so the statement is closed after
                    // the entity is built and before the caller receives it.
                    return _result
                } finally {
                    // Closing releases the prepared statement. This happens whether mapping
                    // succeeded or threw, for example from getColumnIndexOrThrow.
                    _stmt.close()
                }
            }

            // Deletes every manifest_assets row for deviceId. A single step executes the DELETE.
            // Its Boolean result is ignored because a DELETE yields no rows. The branch ends at
            // the Unit return below.
            2 -> {
                connection as SQLiteConnection
                val _sql: String = "DELETE FROM manifest_assets WHERE deviceId = ?"
                val _stmt: SQLiteStatement = connection.prepare(_sql)
                try {
                    var _argIndex: Int = 1
                    _stmt.bindText(_argIndex, deviceId)
                    _stmt.step()
                } finally {
                    _stmt.close()
                }
            }

            3 -> {
                connection as SQLiteConnection
                // Reads only the manifestHash column of the first matching manifest_state row.
                val _sql: String = "SELECT manifestHash FROM manifest_state WHERE deviceId = ? LIMIT 1"
                val _stmt: SQLiteStatement = connection.prepare(_sql)
                try {
                    var _argIndex: Int = 1
                    _stmt.bindText(_argIndex, deviceId)
                    val _result: String?
                    if (_stmt.step()) {
                        // The query selects one column, so index 0 is used directly. Null is
                        // returned both when no row exists and when the stored manifestHash is
                        // NULL, so the caller cannot tell these two cases apart.
                        if (_stmt.isNull(0)) {
                            _result = null
                        } else {
                            _result = _stmt.getText(0)
                        }
                    } else {
                        _result = null
                    }
                    return _result
                } finally {
                    _stmt.close()
                }
            }


            // Counts all cached_playlist_items rows for deviceId. COUNT(*) always produces exactly
            // one row, holding 0 when nothing matches. The else fallback returns 0 as well, so
            // both paths agree.
            4 -> {
                connection as SQLiteConnection
                val _sql: String = "SELECT COUNT(*) FROM cached_playlist_items WHERE deviceId = ?"
                val _stmt: SQLiteStatement = connection.prepare(_sql)
                try {
                    var _argIndex: Int = 1
                    _stmt.bindText(_argIndex, deviceId)
                    val _result: Int
                    if (_stmt.step()) {
                        val _tmp: Int
                        // The count arrives as a 64-bit Long and is narrowed to Int for the return
                        // value.
                        _tmp = _stmt.getLong(0).toInt()
                        _result = _tmp
                    } else {
                        _result = 0
                    }
                    return _result
                } finally {
                    _stmt.close()
                }
            }

            // Counts items whose downloadState is exactly 'DONE'. The concatenated SQL contains
            // newlines and indentation, which SQLite treats as plain whitespace.
            5 -> {
                connection as SQLiteConnection
                val _sql: String = "\n" + "        SELECT COUNT(*) FROM cached_playlist_items\n" + "        WHERE deviceId = ? AND downloadState = 'DONE'\n" + "    "
                val _stmt: SQLiteStatement = connection.prepare(_sql)
                try {
                    var _argIndex: Int = 1
                    _stmt.bindText(_argIndex, deviceId)
                    val _result: Int
                    if (_stmt.step()) {
                        val _tmp: Int
                        _tmp = _stmt.getLong(0).toInt()
                        _result = _tmp
                    } else {
                        _result = 0
                    }
                    return _result
                } finally {
                    _stmt.close()
                }
            }

            // Counts items whose downloadState is anything other than 'SKIPPED'. By SQL rules, a
            // NULL downloadState makes != evaluate to NULL, so such rows are not counted. For
            // example, the states DONE, PENDING and SKIPPED give 2.
            6 -> {
                connection as SQLiteConnection
                val _sql: String = "\n" + "        SELECT COUNT(*) FROM cached_playlist_items\n" + "        WHERE deviceId = ? AND downloadState != 'SKIPPED'\n" + "    "
                val _stmt: SQLiteStatement = connection.prepare(_sql)
                try {
                    var _argIndex: Int = 1
                    _stmt.bindText(_argIndex, deviceId)
                    val _result: Int
                    if (_stmt.step()) {
                        val _tmp: Int
                        _tmp = _stmt.getLong(0).toInt()
                        _result = _tmp
                    } else {
                        _result = 0
                    }
                    return _result
                } finally {
                    _stmt.close()
                }
            }

            // Returns the newest successful sync_log entry for deviceId, or null if there is none.
            // Only rows with success = 1 qualify. Ordering by timestamp descending puts the latest
            // first, and LIMIT 1 keeps just that row. When timestamps tie, SQLite decides which
            // row comes first.
            7 -> {
                connection as SQLiteConnection
                val _sql: String = "SELECT * FROM sync_log WHERE deviceId = ? AND success = 1 ORDER BY timestamp DESC LIMIT 1"
                val _stmt: SQLiteStatement = connection.prepare(_sql)
                try {
                    var _argIndex: Int = 1
                    _stmt.bindText(_argIndex, deviceId)
                    // Each column index is looked up by name, so a schema without any of these ten
                    // columns throws here before the row is read.
                    val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "rowId")
                    val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
                    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                    val _columnIndexOfSuccess: Int = getColumnIndexOrThrow(_stmt, "success")
                    val _columnIndexOfItemCount: Int = getColumnIndexOrThrow(_stmt, "itemCount")
                    val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_stmt, "playlistId")
                    val _columnIndexOfPlaylistName: Int = getColumnIndexOrThrow(_stmt, "playlistName")
                    val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
                    val _columnIndexOfServedFromCache: Int = getColumnIndexOrThrow(_stmt, "servedFromCache")
                    val _columnIndexOfCacheAgeMs: Int = getColumnIndexOrThrow(_stmt, "cacheAgeMs")
                    val _result: SyncLogEntry?
                    if (_stmt.step()) {
                        // Every column is read directly, with no isNull checks. success and
                        // servedFromCache become true for any non-zero stored value. itemCount and
                        // playlistId are narrowed from Long to Int.
                        _result =
                            SyncLogEntry(
                                rowId =
                                    _stmt.getLong(
                                        _columnIndexOfRowId
                                    ),
                                deviceId =
                                    _stmt.getText(
                                        _columnIndexOfDeviceId
                                    ),
                                timestamp =
                                    _stmt.getLong(
                                        _columnIndexOfTimestamp
                                    ),
                                success =
                                    _stmt.getLong(
                                        _columnIndexOfSuccess
                                    ).toInt() != 0,
                                itemCount =
                                    _stmt.getLong(
                                        _columnIndexOfItemCount
                                    ).toInt(),
                                playlistId =
                                    _stmt.getLong(
                                        _columnIndexOfPlaylistId
                                    ).toInt(),
                                playlistName =
                                    _stmt.getText(
                                        _columnIndexOfPlaylistName
                                    ),
                                errorMessage =
                                    _stmt.getText(
                                        _columnIndexOfErrorMessage
                                    ),
                                servedFromCache =
                                    _stmt.getLong(
                                        _columnIndexOfServedFromCache
                                    ).toInt() != 0,
                                cacheAgeMs =
                                    _stmt.getLong(
                                        _columnIndexOfCacheAgeMs
                                    ),
                            )
                    } else {
                        _result = null
                    }
                    return _result
                } finally {
                    _stmt.close()
                }
            }

            // Trims the log to the 500 most recent sync_log rows for deviceId, ranked by
            // timestamp, and deletes that device's older rows. Rows of other devices are untouched
            // because the outer WHERE also requires deviceId.
            8 -> {
                connection as SQLiteConnection
                val _sql: String = "\n" + "        DELETE FROM sync_log WHERE rowId NOT IN (\n" + "            SELECT rowId FROM sync_log\n" + "            WHERE deviceId = ?\n" + "            ORDER BY timestamp DESC\n" + "            LIMIT 500\n" + "        ) AND deviceId = ?\n" + "    "
                val _stmt: SQLiteStatement = connection.prepare(_sql)
                try {
                    var _argIndex: Int = 1
                    _stmt.bindText(_argIndex, deviceId)
                    // The same deviceId is bound twice. Index 1 fills the subquery that selects
                    // the rows to keep, and index 2 fills the outer filter. For example, a device
                    // with 520 rows loses its 20 oldest, while a device with 500 or fewer loses
                    // nothing.
                    _argIndex = 2
                    _stmt.bindText(_argIndex, deviceId)
                    // One step runs the whole DELETE. The branch returns Unit through the end of
                    // invoke.
                    _stmt.step()
                } finally {
                    _stmt.close()
                }
            }

            // Counts items still outstanding, meaning downloadState is neither 'DONE' nor
            // 'SKIPPED'; as with code 6, NULL states are not counted. For the states DONE, DONE,
            // PENDING, FAILED and SKIPPED, codes 4, 5, 6 and 9 return 5, 2, 4 and 2 respectively.
            9 -> {
                connection as SQLiteConnection
                val _sql: String = "\n" + "        SELECT COUNT(*) FROM cached_playlist_items\n" + "        WHERE deviceId = ? AND downloadState NOT IN ('DONE', 'SKIPPED')\n" + "    "
                val _stmt: SQLiteStatement = connection.prepare(_sql)
                try {
                    var _argIndex: Int = 1
                    _stmt.bindText(_argIndex, deviceId)
                    val _result: Int
                    if (_stmt.step()) {
                        val _tmp: Int
                        _tmp = _stmt.getLong(0).toInt()
                        _result = _tmp
                    } else {
                        _result = 0
                    }
                    return _result
                } finally {
                    _stmt.close()
                }
            }

            // Returns every cached item for deviceId as a list in ascending position order. The
            // list is empty, not null, when no rows match.
            10 -> {
                connection as SQLiteConnection
                val _sql: String = "SELECT * FROM cached_playlist_items WHERE deviceId = ? ORDER BY position ASC"
                val _stmt: SQLiteStatement = connection.prepare(_sql)
                try {
                    var _argIndex: Int = 1
                    _stmt.bindText(_argIndex, deviceId)
                    // All eighteen indexes are resolved once, before the loop, so each row reuses
                    // them. A missing column fails here, even when the query would return no rows.
                    val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "rowId")
                    val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
                    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                    val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
                    val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
                    val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_stmt, "playlistId")
                    val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
                    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                    val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
                    val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
                    val _columnIndexOfVolume: Int = getColumnIndexOrThrow(_stmt, "volume")
                    val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
                    val _columnIndexOfPlaylistName: Int = getColumnIndexOrThrow(_stmt, "playlistName")
                    val _columnIndexOfAssignedAt: Int = getColumnIndexOrThrow(_stmt, "assignedAt")
                    val _columnIndexOfManifestHash: Int = getColumnIndexOrThrow(_stmt, "manifestHash")
                    val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
                    val _columnIndexOfDownloadState: Int = getColumnIndexOrThrow(_stmt, "downloadState")
                    val _result: MutableList<CachedPlaylistItem> = mutableListOf()
                    // step returns true once per row and false after the last row. The loop
                    // therefore maps each row into one CachedPlaylistItem, in query order.
                    while (_stmt.step()) {
                        val _item: CachedPlaylistItem
                        // localPath is the only column checked with isNull. The other columns are
                        // read directly, and integer ones such as id, position, duration and
                        // volume are narrowed from Long to Int.
                        _item =
                            CachedPlaylistItem(
                                rowId =
                                    _stmt.getLong(
                                        _columnIndexOfRowId
                                    ),
                                deviceId =
                                    _stmt.getText(
                                        _columnIndexOfDeviceId
                                    ),
                                id =
                                    _stmt.getLong(
                                        _columnIndexOfId
                                    ).toInt(),
                                itemId =
                                    _stmt.getLong(
                                        _columnIndexOfItemId
                                    ).toInt(),
                                mediaId =
                                    _stmt.getLong(
                                        _columnIndexOfMediaId
                                    ).toInt(),
                                playlistId =
                                    _stmt.getLong(
                                        _columnIndexOfPlaylistId
                                    ).toInt(),
                                position =
                                    _stmt.getLong(
                                        _columnIndexOfPosition
                                    ).toInt(),
                                name =
                                    _stmt.getText(
                                        _columnIndexOfName
                                    ),
                                type =
                                    _stmt.getText(
                                        _columnIndexOfType
                                    ),
                                url =
                                    _stmt.getText(
                                        _columnIndexOfUrl
                                    ),
                                duration =
                                    _stmt.getLong(
                                        _columnIndexOfDuration
                                    ).toInt(),
                                volume =
                                    _stmt.getLong(
                                        _columnIndexOfVolume
                                    ).toInt(),
                                cachedAt =
                                    _stmt.getLong(
                                        _columnIndexOfCachedAt
                                    ),
                                playlistName =
                                    _stmt.getText(
                                        _columnIndexOfPlaylistName
                                    ),
                                assignedAt =
                                    _stmt.getText(
                                        _columnIndexOfAssignedAt
                                    ),
                                manifestHash =
                                    _stmt.getText(
                                        _columnIndexOfManifestHash
                                    ),
                                localPath = if (_stmt.isNull(_columnIndexOfLocalPath)) null else _stmt.getText(_columnIndexOfLocalPath),
                                downloadState =
                                    _stmt.getText(
                                        _columnIndexOfDownloadState
                                    ),
                            )
                        _result.add(_item)
                    }
                    // The list is built fresh on each call and handed to the caller after finally
                    // has closed the statement.
                    return _result
                } finally {
                    _stmt.close()
                }
            }

            // Uses the same mapping as code 10, but keeps only items whose downloadState is
            // 'PENDING' or 'FAILED', in ascending position order. Items in any other state, or
            // with a NULL state, are left out.
            11 -> {
                connection as SQLiteConnection
                val _sql: String = "\n" + "        SELECT * FROM cached_playlist_items\n" + "        WHERE deviceId = ?\n" + "          AND downloadState IN ('PENDING', 'FAILED')\n" + "        ORDER BY position ASC\n" + "    "
                val _stmt: SQLiteStatement = connection.prepare(_sql)
                try {
                    var _argIndex: Int = 1
                    _stmt.bindText(_argIndex, deviceId)
                    val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "rowId")
                    val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
                    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                    val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
                    val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
                    val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_stmt, "playlistId")
                    val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
                    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                    val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
                    val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
                    val _columnIndexOfVolume: Int = getColumnIndexOrThrow(_stmt, "volume")
                    val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
                    val _columnIndexOfPlaylistName: Int = getColumnIndexOrThrow(_stmt, "playlistName")
                    val _columnIndexOfAssignedAt: Int = getColumnIndexOrThrow(_stmt, "assignedAt")
                    val _columnIndexOfManifestHash: Int = getColumnIndexOrThrow(_stmt, "manifestHash")
                    val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
                    val _columnIndexOfDownloadState: Int = getColumnIndexOrThrow(_stmt, "downloadState")
                    val _result: MutableList<CachedPlaylistItem> = mutableListOf()
                    // Each qualifying row becomes one CachedPlaylistItem, appended in position
                    // order. When nothing qualifies, the loop never runs and an empty list is
                    // returned.
                    while (_stmt.step()) {
                        val _item: CachedPlaylistItem
                        _item =
                            CachedPlaylistItem(
                                rowId =
                                    _stmt.getLong(
                                        _columnIndexOfRowId
                                    ),
                                deviceId =
                                    _stmt.getText(
                                        _columnIndexOfDeviceId
                                    ),
                                id =
                                    _stmt.getLong(
                                        _columnIndexOfId
                                    ).toInt(),
                                itemId =
                                    _stmt.getLong(
                                        _columnIndexOfItemId
                                    ).toInt(),
                                mediaId =
                                    _stmt.getLong(
                                        _columnIndexOfMediaId
                                    ).toInt(),
                                playlistId =
                                    _stmt.getLong(
                                        _columnIndexOfPlaylistId
                                    ).toInt(),
                                position =
                                    _stmt.getLong(
                                        _columnIndexOfPosition
                                    ).toInt(),
                                name =
                                    _stmt.getText(
                                        _columnIndexOfName
                                    ),
                                type =
                                    _stmt.getText(
                                        _columnIndexOfType
                                    ),
                                url =
                                    _stmt.getText(
                                        _columnIndexOfUrl
                                    ),
                                duration =
                                    _stmt.getLong(
                                        _columnIndexOfDuration
                                    ).toInt(),
                                volume =
                                    _stmt.getLong(
                                        _columnIndexOfVolume
                                    ).toInt(),
                                cachedAt =
                                    _stmt.getLong(
                                        _columnIndexOfCachedAt
                                    ),
                                playlistName =
                                    _stmt.getText(
                                        _columnIndexOfPlaylistName
                                    ),
                                assignedAt =
                                    _stmt.getText(
                                        _columnIndexOfAssignedAt
                                    ),
                                manifestHash =
                                    _stmt.getText(
                                        _columnIndexOfManifestHash
                                    ),
                                localPath = if (_stmt.isNull(_columnIndexOfLocalPath)) null else _stmt.getText(_columnIndexOfLocalPath),
                                downloadState =
                                    _stmt.getText(
                                        _columnIndexOfDownloadState
                                    ),
                            )
                        _result.add(_item)
                    }
                    return _result
                } finally {
                    _stmt.close()
                }
            }

            // Deletes all cached_playlist_items rows for deviceId. No row count is returned; the
            // branch ends at the Unit return below.
            12 -> {
                connection as SQLiteConnection
                val _sql: String = "DELETE FROM cached_playlist_items WHERE deviceId = ?"
                val _stmt: SQLiteStatement = connection.prepare(_sql)
                try {
                    var _argIndex: Int = 1
                    _stmt.bindText(_argIndex, deviceId)
                    _stmt.step()
                } finally {
                    _stmt.close()
                }
            }

            // Finds the latest cachedAt among the device's cached items.
            13 -> {
                connection as SQLiteConnection
                val _sql: String = "SELECT MAX(cachedAt) FROM cached_playlist_items WHERE deviceId = ?"
                val _stmt: SQLiteStatement = connection.prepare(_sql)
                try {
                    var _argIndex: Int = 1
                    _stmt.bindText(_argIndex, deviceId)
                    val _result: Long?
                    if (_stmt.step()) {
                        // MAX over zero rows still produces one row holding NULL. So a device with
                        // no items reaches this isNull check and gets null, not 0. For example,
                        // cachedAt values 100 and 250 give 250.
                        if (_stmt.isNull(0)) {
                            _result = null
                        } else {
                            _result = _stmt.getLong(0)
                        }
                    } else {
                        // This fallback for a missing row also yields null, matching the empty
                        // case above.
                        _result = null
                    }
                    return _result
                } finally {
                    _stmt.close()
                }
            }

            // Prefixes a line: blank lines shorter than the prefix become the prefix itself.
            14 -> {
                // The argument is a line of text, and deviceId acts as the prefix, not as a
                // database key.
                connection as String
                val isBlank = connection.isBlank()
                // isBlank is true for empty or whitespace-only text. With the prefix "> ", the
                // line "abc" gives "> abc", and "" or " " give "> ". Three spaces are not shorter
                // than the prefix, so they come back unchanged with no prefix added.
                return if (isBlank) {
                    if (connection.length < deviceId.length) deviceId else connection
                } else {
                    deviceId + connection
                }
            }

            // Counts command_queue rows whose serverId equals deviceId and whose status is 'DONE'.
            // The raw string's newlines and indentation are whitespace to SQLite.
            15 -> {
                connection as SQLiteConnection
                val _sql = """
        SELECT COUNT(*) FROM command_queue
        WHERE serverId = ?
          AND status   = 'DONE'
    """
                val _stmt: SQLiteStatement = connection.prepare(_sql)
                try {
                    _stmt.bindText(1, deviceId)
                    // COUNT(*) yields one row, so step normally returns true and the count is
                    // narrowed to Int. If step returns false, 0 is returned.
                    return if (_stmt.step()) _stmt.getLong(0).toInt() else 0
                } finally {
                    _stmt.close()
                }
            }

            // Lists command_queue rows whose category equals the bound deviceId value and whose
            // status is neither 'DONE' nor 'FAILED', oldest createdAt first. A NULL status is not
            // matched by NOT IN.
            16 -> {
                connection as SQLiteConnection
                val _sql = """
        SELECT * FROM command_queue
        WHERE category = ?
          AND status NOT IN ('DONE', 'FAILED')
        ORDER BY createdAt ASC
    """
                val _stmt: SQLiteStatement = connection.prepare(_sql)
                try {
                    _stmt.bindText(1, deviceId)
                    // Columns are resolved by name, so payloadJson, executingAt, completedAt,
                    // attemptCount and resultPayload must exist under exactly these names. The
                    // local names differ from the column names.
                    val _columnIndexOfId         = getColumnIndexOrThrow(_stmt, "id")
                    val _columnIndexOfServerId   = getColumnIndexOrThrow(_stmt, "serverId")
                    val _columnIndexOfType       = getColumnIndexOrThrow(_stmt, "type")
                    val _columnIndexOfPayload    = getColumnIndexOrThrow(_stmt, "payloadJson")
                    val _columnIndexOfCategory   = getColumnIndexOrThrow(_stmt, "category")
                    val _columnIndexOfStatus     = getColumnIndexOrThrow(_stmt, "status")
                    val _columnIndexOfCreatedAt  = getColumnIndexOrThrow(_stmt, "createdAt")
                    val _columnIndexOfExecuting  = getColumnIndexOrThrow(_stmt, "executingAt")
                    val _columnIndexOfCompleted  = getColumnIndexOrThrow(_stmt, "completedAt")
                    val _columnIndexOfAttempts   = getColumnIndexOrThrow(_stmt, "attemptCount")
                    val _columnIndexOfMaxRetries = getColumnIndexOrThrow(_stmt, "maxRetries")
                    val _columnIndexOfIsFatal    = getColumnIndexOrThrow(_stmt, "isFatal")
                    val _columnIndexOfError      = getColumnIndexOrThrow(_stmt, "errorMessage")
                    val _columnIndexOfResult     = getColumnIndexOrThrow(_stmt, "resultPayload")
                    val _columnIndexOfAckSent    = getColumnIndexOrThrow(_stmt, "ackSent")

                    // += on a MutableList appends each mapped row, keeping the createdAt order.
                    // The list is empty when nothing matches.
                    val _result = mutableListOf<CommandEntity>()
                    while (_stmt.step()) {
                        // executingAt, completedAt, errorMessage and resultPayload are checked
                        // with isNull and may be null. isFatal and ackSent become true for any
                        // non-zero value. attemptCount and maxRetries are narrowed to Int.
                        _result += CommandEntity(
                            id            = _stmt.getLong(_columnIndexOfId),
                            serverId      = _stmt.getText(_columnIndexOfServerId),
                            type          = _stmt.getText(_columnIndexOfType),
                            payloadJson   = _stmt.getText(_columnIndexOfPayload),
                            category      = _stmt.getText(_columnIndexOfCategory),
                            status        = _stmt.getText(_columnIndexOfStatus),
                            createdAt     = _stmt.getLong(_columnIndexOfCreatedAt),
                            executingAt   = if (_stmt.isNull(_columnIndexOfExecuting))  null else _stmt.getLong(_columnIndexOfExecuting),
                            completedAt   = if (_stmt.isNull(_columnIndexOfCompleted))  null else _stmt.getLong(_columnIndexOfCompleted),
                            attemptCount  = _stmt.getLong(_columnIndexOfAttempts).toInt(),
                            maxRetries    = _stmt.getLong(_columnIndexOfMaxRetries).toInt(),
                            isFatal       = _stmt.getLong(_columnIndexOfIsFatal).toInt() != 0,
                            errorMessage  = if (_stmt.isNull(_columnIndexOfError))      null else _stmt.getText(_columnIndexOfError),
                            resultPayload = if (_stmt.isNull(_columnIndexOfResult))     null else _stmt.getText(_columnIndexOfResult),
                            ackSent       = _stmt.getLong(_columnIndexOfAckSent).toInt() != 0
                        )
                    }
                    return _result
                } finally {
                    _stmt.close()
                }
            }

            else -> {
                // Sets ackSent to 1 on every command_queue row whose serverId equals deviceId.
                // Rows already at 1 stay at 1, so repeating the call changes nothing further. When
                // no row matches, nothing is written and no error is raised.
                connection as SQLiteConnection
                val _sql = """
        UPDATE command_queue
        SET ackSent = 1
        WHERE serverId = ?
    """
                val _stmt: SQLiteStatement = connection.prepare(_sql)
                try {
                    _stmt.bindText(1, deviceId)
                    // One step executes the UPDATE. The number of affected rows is not read.
                    _stmt.step()
                } finally {
                    _stmt.close()
                }
            }
        }
        // Reached only by branches that do not return inside their block: the deletes for codes 2,
        // 8 and 12 and the else update. Those callers receive Unit.
        return Unit
    }
}
