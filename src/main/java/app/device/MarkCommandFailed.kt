/*
 * Marks the command_queue row with the given serverId as FAILED, storing the completion time, the
 * error text and a 0/1 fatal flag. It implements a function of a SQLite connection, so it runs on
 * whatever connection it is passed. The statement is closed even if binding or stepping throws.
 */
package app.device

import androidx.sqlite.SQLiteConnection as Connection

class MarkCommandFailed(
    val completedAt: Long,
    val errorMessage: String,
    val isFatal: Boolean,
    val serverId: String
) : (Connection) -> Unit {

    override fun invoke(connection: Connection) {
        val stmt = connection.prepare(
            """
        UPDATE command_queue
        SET status       = 'FAILED',
            completedAt  = ?,
            errorMessage = ?,
            isFatal      = ?
        WHERE serverId = ?
    """
        )

        try {
            stmt.bindLong(1, completedAt)
            stmt.bindText(2, errorMessage)
            stmt.bindLong(3, (if (isFatal) 1 else 0).toLong())
            stmt.bindText(4, serverId)
            // If no row has this serverId, nothing changes and no error is raised.
            stmt.step()
        } finally {
            stmt.close()
        }
    }
}
