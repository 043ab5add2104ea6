/*
 * Runs one UPDATE on a SQLite connection, chosen by kind. Kind 0 writes downloadState and
 * activatedAt on a device's manifest_state row. Any other kind sets command_queue rows with a
 * matching serverId to DONE, with a completion time and result payload. The public constructors
 * differ only in argument order, so passing the timestamp first instead of second selects the
 * command_queue update.
 */
package app.cache.dao

import androidx.sqlite.SQLiteConnection

class DownloadUpdate private constructor(
    private val timestamp: Long,
    private val state: String,
    private val id: String,
    private val kind: Int,
) : (Any?) -> Any? {
    // Updates manifest_state for a device
    constructor(
        state: String,
        timestamp: Long,
        id: String
    ) : this(
        timestamp = timestamp,
        state = state,
        id = id,
        kind = 0
    )
    // Marks a queued command as done; state holds the result payload
    constructor(
        timestamp: Long,
        state: String,
        id: String
    ) : this(
        timestamp = timestamp,
        state = state,
        id = id,
        kind = 1
    )

    /**
     * The argument is cast to SQLiteConnection, so any other object throws ClassCastException;
     * Unit is returned whether or not a row matched.
     */
    override fun invoke(connection: Any?): Any? {
        val conn = connection as SQLiteConnection
        when (kind) {
            0 -> conn.prepare(
                """
        UPDATE manifest_state
        SET downloadState = ?, activatedAt = ?
        WHERE deviceId = ?
    """,
            ).use { s ->
                s.bindText(1, state)
                s.bindLong(2, timestamp)
                s.bindText(3, id)
                s.step()
            }

            else -> conn.prepare(
                """
        UPDATE command_queue
        SET status        = 'DONE',
            completedAt   = ?,
            resultPayload = ?
        WHERE serverId = ?
    """,
            ).use { s ->
                s.bindLong(1, timestamp)
                s.bindText(2, state)
                s.bindText(3, id)
                s.step()
            }
        }
        return Unit
    }
}
