/*
 * Runs one read or delete for a single device and manifest hash, on manifest_assets or on
 * cached_playlist_items, with the statement chosen by kind. Each branch prepares a statement,
 * binds deviceId first and the second value next, steps it and closes it. The return type depends
 * on kind: an Int count for 0 and 3, Unit for 1, a nullable path String for 2, a list of
 * ManifestAssetEntity for 4 and 5, and a list of CachedPlaylistItem otherwise. Callers must cast
 * the Any? result to match the kind they passed.
 */
package app.cache.dao

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.jaltevia.signage.cache.CachedPlaylistItem
import com.jaltevia.signage.cache.ManifestAssetEntity

class ManifestAssetQuery(
    private val deviceId: String,
    private val manifestHash: String,
    private val kind: Int,
) : (Any?) -> Any? {

    /**
     * The cast throws ClassCastException before any statement is prepared if the argument is not a
     * SQLiteConnection.
     */
    override fun invoke(connection: Any?): Any? {
        val conn = connection as SQLiteConnection
        // kind selects the statement; kind 2 binds the second value as the asset key
        return when (kind) {
            // Counts every asset row for the device and hash, whatever its state; 0 means nothing
            // is stored for that manifest.
            0 -> conn.prepare(
                """
        SELECT COUNT(*) FROM manifest_assets
        WHERE deviceId = ? AND manifestHash = ?
    """,
            ).use { s ->
                s.bindText(1, deviceId)
                s.bindText(2, manifestHash)
                // COUNT(*) always produces one row, so the 0 fallback is reached only if step
                // returns false; the Long is narrowed with toInt.
                if (s.step()) s.getLong(0).toInt() else 0

            }

            // Deletes the device's assets whose hash is neither the given one nor any hash in the
            // device's manifest_state rows. With stored hashes A, H and S, H passed in and S in
            // manifest_state, only the A rows go. Because NOT IN is used, a NULL manifestHash
            // among the device's manifest_state rows makes the condition NULL, and nothing is
            // deleted.
            1 -> {
                conn.prepare(
                    """
        DELETE FROM manifest_assets
        WHERE deviceId = ?
          AND manifestHash != ?
          AND manifestHash NOT IN (
              SELECT DISTINCT manifestHash FROM manifest_state WHERE deviceId = ?
          )
    """,
                ).use { s ->
                    s.bindText(1, deviceId)
                    s.bindText(2, manifestHash)
                    s.bindText(3, deviceId)
                    // A single step runs the DELETE, and its boolean result is ignored.
                    s.step()
                }
                // The delete yields no value, so the branch returns Unit explicitly.
                Unit
            }

            // No manifestHash filter applies in this branch, so a finished asset with the same key
            // under another of the device's manifest hashes can also be returned.
            2 -> conn.prepare(
                """
        SELECT localPath FROM manifest_assets
        WHERE deviceId = ? AND assetKey = ?
          AND state IN ('DONE', 'VERIFIED')
        LIMIT 1
    """,
            ).use { s ->
                s.bindText(1, deviceId)
                s.bindText(2, manifestHash)
                // Returns null both when no row matches and when the matching row's localPath is
                // NULL; LIMIT 1 keeps at most one DONE or VERIFIED row.
                if (s.step() && !s.isNull(0))
                    s.getText(0)
                else null
            }

            // Counts only finished rows. For five assets, of which three are DONE, one is VERIFIED
            // and one is PENDING, this returns 4, while kind 0 returns 5 for the same device and
            // hash.
            3 -> {
                conn.prepare(
                    """
        SELECT COUNT(*) FROM manifest_assets
        WHERE deviceId = ? AND manifestHash = ?
          AND state IN ('DONE', 'VERIFIED')
    """,
                ).use { s ->
                    s.bindText(1, deviceId)
                    s.bindText(2, manifestHash)
                    if (s.step()) s.getLong(0).toInt() else 0
                }
            }

            // Returns the full asset rows for the manifest in ascending position, each mapped into
            // a ManifestAssetEntity; an empty list means no rows matched.
            4 -> {
                val stmt = conn.prepare(
                    "SELECT * FROM manifest_assets WHERE deviceId = ? AND manifestHash = ? ORDER BY position ASC"
                )
                val result = mutableListOf<ManifestAssetEntity>()
                try {
                    stmt.bindText(1, deviceId)
                    stmt.bindText(2, manifestHash)
                    // Column positions are looked up by name once before the loop, and a missing
                    // column throws instead of reading the wrong index.
                    val c0 = getColumnIndexOrThrow(stmt, "rowId")
                    val c1 = getColumnIndexOrThrow(stmt, "deviceId")
                    val c2 = getColumnIndexOrThrow(stmt, "manifestHash")
                    val c3 = getColumnIndexOrThrow(stmt, "assetKey")
                    val c4 = getColumnIndexOrThrow(stmt, "assetType")
                    val c5 = getColumnIndexOrThrow(stmt, "url")
                    val c6 = getColumnIndexOrThrow(stmt, "fileSize")
                    val c7 = getColumnIndexOrThrow(stmt, "contentHash")
                    val c8 = getColumnIndexOrThrow(stmt, "localPath")
                    val c9 = getColumnIndexOrThrow(stmt, "state")
                    val c10 = getColumnIndexOrThrow(stmt, "bytesDownloaded")
                    val c11 = getColumnIndexOrThrow(stmt, "duration")
                    val c12 = getColumnIndexOrThrow(stmt, "volume")
                    val c13 = getColumnIndexOrThrow(stmt, "position")
                    val c14 = getColumnIndexOrThrow(stmt, "createdAt")
                    val c15 = getColumnIndexOrThrow(stmt, "completedAt")
                    // Each step yields one row; nullable columns are checked with isNull before
                    // reading, and duration, volume and position are narrowed from Long to Int.
                    while (stmt.step()) {
                        result += ManifestAssetEntity(
                            rowId = stmt.getLong(c0),
                            deviceId = stmt.getText(c1),
                            manifestHash = stmt.getText(c2),
                            assetKey = stmt.getText(c3),
                            assetType = stmt.getText(c4),
                            url = stmt.getText(c5),
                            fileSize = if (stmt.isNull(c6)) null else stmt.getLong(c6),
                            contentHash = if (stmt.isNull(c7)) null else stmt.getText(c7),
                            localPath = if (stmt.isNull(c8)) null else stmt.getText(c8),
                            state = stmt.getText(c9),
                            bytesDownloaded = stmt.getLong(c10),
                            duration = stmt.getLong(c11).toInt(),
                            volume = stmt.getLong(c12).toInt(),
                            position = stmt.getLong(c13).toInt(),
                            createdAt = stmt.getLong(c14),
                            completedAt = if (stmt.isNull(c15)) null else stmt.getLong(c15),
                        )
                    }
                } finally {
                    // The finally block closes the statement even when a column lookup or row
                    // mapping throws, matching what use does in the other branches.
                    stmt.close()
                }
                result
            }

            // Uses the same mapping as kind 4, but keeps only PENDING or FAILED rows and orders
            // them by rowId instead of position.
            5 -> {
                val stmt = conn.prepare(
                    """
        SELECT * FROM manifest_assets
        WHERE deviceId = ?
          AND manifestHash = ?
          AND state IN ('PENDING', 'FAILED')
        ORDER BY rowId ASC
    """,
                )
                val result = mutableListOf<ManifestAssetEntity>()
                try {
                    stmt.bindText(1, deviceId)
                    stmt.bindText(2, manifestHash)
                    val c0 = getColumnIndexOrThrow(stmt, "rowId")
                    val c1 = getColumnIndexOrThrow(stmt, "deviceId")
                    val c2 = getColumnIndexOrThrow(stmt, "manifestHash")
                    val c3 = getColumnIndexOrThrow(stmt, "assetKey")
                    val c4 = getColumnIndexOrThrow(stmt, "assetType")
                    val c5 = getColumnIndexOrThrow(stmt, "url")
                    val c6 = getColumnIndexOrThrow(stmt, "fileSize")
                    val c7 = getColumnIndexOrThrow(stmt, "contentHash")
                    val c8 = getColumnIndexOrThrow(stmt, "localPath")
                    val c9 = getColumnIndexOrThrow(stmt, "state")
                    val c10 = getColumnIndexOrThrow(stmt, "bytesDownloaded")
                    val c11 = getColumnIndexOrThrow(stmt, "duration")
                    val c12 = getColumnIndexOrThrow(stmt, "volume")
                    val c13 = getColumnIndexOrThrow(stmt, "position")
                    val c14 = getColumnIndexOrThrow(stmt, "createdAt")
                    val c15 = getColumnIndexOrThrow(stmt, "completedAt")
                    while (stmt.step()) {
                        result += ManifestAssetEntity(
                            rowId = stmt.getLong(c0),
                            deviceId = stmt.getText(c1),
                            manifestHash = stmt.getText(c2),
                            assetKey = stmt.getText(c3),
                            assetType = stmt.getText(c4),
                            url = stmt.getText(c5),
                            fileSize = if (stmt.isNull(c6)) null else stmt.getLong(c6),
                            contentHash = if (stmt.isNull(c7)) null else stmt.getText(c7),
                            localPath = if (stmt.isNull(c8)) null else stmt.getText(c8),
                            state = stmt.getText(c9),
                            bytesDownloaded = stmt.getLong(c10),
                            duration = stmt.getLong(c11).toInt(),
                            volume = stmt.getLong(c12).toInt(),
                            position = stmt.getLong(c13).toInt(),
                            createdAt = stmt.getLong(c14),
                            completedAt = if (stmt.isNull(c15)) null else stmt.getLong(c15),
                        )
                    }
                } finally {
                    stmt.close()
                }
                result
            }

            else -> {
                // Any kind outside 0 to 5, such as 6 or -1, reads cached_playlist_items for the
                // device and hash in position order. The id, itemId, mediaId and playlistId
                // columns are read as Long and narrowed to Int, and assignedAt is read as text.
                val stmt = conn.prepare(
                    "SELECT * FROM cached_playlist_items " +
                            "WHERE deviceId = ? AND manifestHash = ? ORDER BY position ASC",
                )
                val result = mutableListOf<CachedPlaylistItem>()
                try {
                    stmt.bindText(1, deviceId)
                    stmt.bindText(2, manifestHash)
                    val c0 = getColumnIndexOrThrow(stmt, "rowId")
                    val c1 = getColumnIndexOrThrow(stmt, "deviceId")
                    val c2 = getColumnIndexOrThrow(stmt, "id")
                    val c3 = getColumnIndexOrThrow(stmt, "itemId")
                    val c4 = getColumnIndexOrThrow(stmt, "mediaId")
                    val c5 = getColumnIndexOrThrow(stmt, "playlistId")
                    val c6 = getColumnIndexOrThrow(stmt, "position")
                    val c7 = getColumnIndexOrThrow(stmt, "name")
                    val c8 = getColumnIndexOrThrow(stmt, "type")
                    val c9 = getColumnIndexOrThrow(stmt, "url")
                    val c10 = getColumnIndexOrThrow(stmt, "duration")
                    val c11 = getColumnIndexOrThrow(stmt, "volume")
                    val c12 = getColumnIndexOrThrow(stmt, "cachedAt")
                    val c13 = getColumnIndexOrThrow(stmt, "playlistName")
                    val c14 = getColumnIndexOrThrow(stmt, "assignedAt")
                    val c15 = getColumnIndexOrThrow(stmt, "manifestHash")
                    val c16 = getColumnIndexOrThrow(stmt, "localPath")
                    val c17 = getColumnIndexOrThrow(stmt, "downloadState")
                    // Only localPath is checked with isNull here; every other column is read
                    // directly.
                    while (stmt.step()) {
                        result += CachedPlaylistItem(
                            rowId = stmt.getLong(c0),
                            deviceId = stmt.getText(c1),
                            id = stmt.getLong(c2).toInt(),
                            itemId = stmt.getLong(c3).toInt(),
                            mediaId = stmt.getLong(c4).toInt(),
                            playlistId = stmt.getLong(c5).toInt(),
                            position = stmt.getLong(c6).toInt(),
                            name = stmt.getText(c7),
                            type = stmt.getText(c8),
                            url = stmt.getText(c9),
                            duration = stmt.getLong(c10).toInt(),
                            volume = stmt.getLong(c11).toInt(),
                            cachedAt = stmt.getLong(c12),
                            playlistName = stmt.getText(c13),
                            assignedAt = stmt.getText(c14),
                            manifestHash = stmt.getText(c15),
                            localPath = if (stmt.isNull(c16)) null else stmt.getText(c16),
                            downloadState = stmt.getText(c17),
                        )
                    }
                } finally {
                    // Closing in finally releases the statement even if mapping a row throws; the
                    // list comes back empty when no rows match.
                    stmt.close()
                }
                result
            }
        }
    }
}
