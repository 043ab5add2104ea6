/*
 * Runs one UPDATE chosen by kind. Kind 0 sets downloadState, downloadedAssets and localPlayUri on
 * the device's manifest_state row. Any other kind sets downloadState and localPath on
 * cached_playlist_items rows that match the device and media id. The public constructors take the
 * same parameter types in different orders, so (state, 5, path, device) selects kind 0 and (state,
 * path, device, 5) selects kind 1.
 */
package app.cache.dao

import androidx.sqlite.SQLiteConnection

class StateUpdate private constructor(
    private val state: String,
    private val localPath: String?,
    private val deviceId: String,
    private val count: Int,
    private val kind: Int,
) : (Any?) -> Any? {
    // Updates manifest_state; count is the number of downloaded assets
    constructor(
        state: String,
        count: Int,
        localPath: String?,
        deviceId: String
    ) : this(
        state = state, localPath = localPath,
        deviceId = deviceId, count = count, kind = 0
    )
    // Updates cached_playlist_items; count is the media id
    constructor(
        state: String,
        localPath: String?,
        deviceId: String,
        count: Int
    ) : this(
        state = state, localPath = localPath,
        deviceId = deviceId, count = count, kind = 1
    )

    override fun invoke(connection: Any?): Any? {
        val conn = connection as SQLiteConnection
        when (kind) {
            0 -> conn.prepare(
                """
        UPDATE manifest_state
        SET downloadState = ?, downloadedAssets = ?, localPlayUri = ?
        WHERE deviceId = ?
    """,
            ).use { s ->
                s.bindText(1, state)
                s.bindLong(2, count.toLong())
                // A null localPath binds SQL NULL, which clears localPlayUri instead of keeping
                // the old value.
                if (localPath == null) s.bindNull(3) else s.bindText(3, localPath)
                s.bindText(4, deviceId)
                s.step()
            }

            else -> conn.prepare(
                """
        UPDATE cached_playlist_items
        SET downloadState = ?, localPath = ?
        WHERE deviceId = ? AND mediaId = ?
    """,
            ).use { s ->
                s.bindText(1, state)
                if (localPath == null) s.bindNull(2) else s.bindText(2, localPath)
                s.bindText(3, deviceId)
                // count is widened to Long for the mediaId binding; every item row of the device
                // with that media id is updated.
                s.bindLong(4, count.toLong())
                s.step()
            }
        }
        return Unit
    }
}
