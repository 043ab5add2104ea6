package app.cache.dao

import androidx.sqlite.SQLiteConnection

/**
 * Counts the device's failed syncs logged strictly after since (PlaylistCacheDao.getFailureCountSince).
 */
class FailureCountQuery(
    private val deviceId: String,
    private val since: Long,
) : (SQLiteConnection) -> Int {

    override fun invoke(connection: SQLiteConnection): Int =
        connection.prepare(
            "SELECT COUNT(*) FROM sync_log WHERE deviceId = ? AND success = 0 AND timestamp > ?",
        ).use { s ->
            s.bindText(1, deviceId)
            s.bindLong(2, since)
            if (s.step()) s.getLong(0).toInt() else 0
        }
}
