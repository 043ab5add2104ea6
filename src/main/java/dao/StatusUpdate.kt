package dao

import androidx.sqlite.SQLiteConnection

/**
 * Moves the command_queue row of serverId to another status at time. kind 3 marks it EXECUTING and
 * counts the attempt, kind 2 marks it DONE, kind 1 cancels it while still PENDING (FAILED and
 * fatal, so it is neither retried nor acknowledged as done).
 */
class StatusUpdate(
    val time: Long,
    val serverId: String,
    val kind: Int
) : (SQLiteConnection) -> Unit {

    override fun invoke(connection: SQLiteConnection) {
        val sql = when (kind) {
            3 -> "UPDATE command_queue SET status = 'EXECUTING', executingAt = ?, attemptCount = attemptCount + 1 WHERE serverId = ?"
            2 -> "UPDATE command_queue SET status = 'DONE', completedAt = ? WHERE serverId = ?"
            else -> "UPDATE command_queue SET status = 'FAILED', isFatal = 1, completedAt = ? WHERE serverId = ? AND status = 'PENDING'"
        }
        val stmt = connection.prepare(sql)
        try {
            stmt.bindLong(1, time)
            stmt.bindText(2, serverId)
            stmt.step()
        } finally {
            stmt.close()
        }
    }
}
