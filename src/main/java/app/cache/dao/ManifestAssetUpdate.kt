/*
 * Updates a device's manifest_assets rows that have the given assetKey, setting state, localPath,
 * bytes downloaded and completion time in one statement. A null localPath binds SQL NULL.
 */
package app.cache.dao

import androidx.sqlite.SQLiteConnection

class ManifestAssetUpdate(
    private val state: String,
    private val localPath: String?,
    private val bytesDownloaded: Long,
    private val timestamp: Long,
    private val deviceId: String,
    private val assetKey: String,
) : (Any?) -> Any? {

    override fun invoke(connection: Any?): Any? {
        val conn = connection as SQLiteConnection
        // completedAt is only set when the new state is DONE or VERIFIED
        conn.prepare(
            """
        UPDATE manifest_assets
        SET state = ?, localPath = ?, bytesDownloaded = ?,
            completedAt = CASE WHEN ? IN ('DONE', 'VERIFIED') THEN ? ELSE NULL END
        WHERE deviceId = ? AND assetKey = ?
    """,
        ).use { s ->
            s.bindText(1, state)
            if (localPath == null) s.bindNull(2) else s.bindText(2, localPath)
            s.bindLong(3, bytesDownloaded)
            // The state is bound a second time for the CASE test. DONE with timestamp 1000 stores
            // completedAt 1000, while FAILED stores NULL and clears any earlier value.
            s.bindText(4, state)
            s.bindLong(5, timestamp)
            s.bindText(6, deviceId)
            s.bindText(7, assetKey)
            s.step()
        }
        return Unit
    }
}
