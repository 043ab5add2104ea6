/*
 * Runs one of three SQL operations on the SQLiteConnection passed to invoke, chosen by classId and
 * driven by the single bound number argument. Variants 2 and 3 delete play_events rows and return
 * Unit. Every other classId reads retryable command_queue rows into a list of CommandEntity. Each
 * branch prepares its own statement, binds argument at index 1 and closes the statement in a
 * finally block, so nothing stays open between calls.
 */
package androidx.room.support

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.jaltevia.signage.mdm.CommandEntity

/** Shared callback; [classId] picks the variant and [argument] is the value it binds. */
class CommandRetryQueryFunction(
    @JvmField val argument: Long,
    @JvmField val classId: Int
) : (Any?) -> Any? {

    /**
     * The input must be a SQLiteConnection, or the cast in the chosen branch throws
     * ClassCastException before any SQL runs.
     */
    override fun invoke(o: Any?): Any? {
        return when (classId) {
            2 -> {
                val connection = o as SQLiteConnection
                // The comparison is strict, so with argument 1000 a row with playedAt 999 is
                // deleted and a row with playedAt 1000 is kept.
                val statement = connection.prepare("DELETE FROM play_events WHERE playedAt < ?")
                try {
                    statement.bindLong(1, argument)
                    // For a DELETE, step() runs the statement once; its Boolean result is ignored
                    // because no rows come back.
                    statement.step()
                } finally {
                    // Closing in finally releases the statement even when bindLong or step throws.
                    statement.close()
                }
                Unit
            }
            3 -> {
                val connection = o as SQLiteConnection
                // Deletes the rows whose id equals argument; when no row matches, the table is
                // left unchanged.
                val statement = connection.prepare("DELETE FROM play_events WHERE id = ?")
                try {
                    statement.bindLong(1, argument)
                    statement.step()
                } finally {
                    statement.close()
                }
                Unit
            }
            else -> {
                val connection = o as SQLiteConnection
                // Every classId other than 2 and 3 ends up here. A row qualifies if it is FAILED,
                // not fatal, under its retry limit, and either never completed or completed
                // strictly before argument. For example, attemptCount 2, maxRetries 3 and
                // completedAt 500 with argument 600 is returned, but attemptCount 3 is not.
                val statement = connection.prepare("\n        SELECT * FROM command_queue\n        WHERE status      = 'FAILED'\n          AND isFatal     = 0\n          AND attemptCount < maxRetries\n          AND (completedAt IS NULL OR completedAt < ?)\n        ORDER BY createdAt ASC\n    ")
                try {
                    statement.bindLong(1, argument)
                    // Column indices are resolved once, before stepping, so a missing column
                    // throws before any row is read.
                    val idColumn = getColumnIndexOrThrow(statement, "id")
                    val serverIdColumn = getColumnIndexOrThrow(statement, "serverId")
                    val typeColumn = getColumnIndexOrThrow(statement, "type")
                    val payloadJsonColumn = getColumnIndexOrThrow(statement, "payloadJson")
                    val categoryColumn = getColumnIndexOrThrow(statement, "category")
                    val statusColumn = getColumnIndexOrThrow(statement, "status")
                    val createdAtColumn = getColumnIndexOrThrow(statement, "createdAt")
                    val executingAtColumn = getColumnIndexOrThrow(statement, "executingAt")
                    val completedAtColumn = getColumnIndexOrThrow(statement, "completedAt")
                    val attemptCountColumn = getColumnIndexOrThrow(statement, "attemptCount")
                    val maxRetriesColumn = getColumnIndexOrThrow(statement, "maxRetries")
                    val isFatalColumn = getColumnIndexOrThrow(statement, "isFatal")
                    val errorMessageColumn = getColumnIndexOrThrow(statement, "errorMessage")
                    val resultPayloadColumn = getColumnIndexOrThrow(statement, "resultPayload")
                    val ackSentColumn = getColumnIndexOrThrow(statement, "ackSent")
                    val list = ArrayList<CommandEntity>()
                    // Each step() moves to the next row, and false ends the loop, so an empty
                    // result gives an empty list. Nullable columns are checked with isNull first,
                    // and isFatal and ackSent become true for any nonzero value.
                    while (statement.step()) {
                        list.add(
                            CommandEntity(
                                statement.getLong(idColumn),
                                statement.getText(serverIdColumn),
                                statement.getText(typeColumn),
                                statement.getText(payloadJsonColumn),
                                statement.getText(categoryColumn),
                                statement.getText(statusColumn),
                                statement.getLong(createdAtColumn),
                                if (statement.isNull(executingAtColumn)) null else statement.getLong(executingAtColumn),
                                if (statement.isNull(completedAtColumn)) null else statement.getLong(completedAtColumn),
                                statement.getLong(attemptCountColumn).toInt(),
                                statement.getLong(maxRetriesColumn).toInt(),
                                statement.getLong(isFatalColumn).toInt() != 0,
                                if (statement.isNull(errorMessageColumn)) null else statement.getText(errorMessageColumn),
                                if (statement.isNull(resultPayloadColumn)) null else statement.getText(resultPayloadColumn),
                                statement.getLong(ackSentColumn).toInt() != 0
                            )
                        )
                    }
                    // The list is returned from inside try, and the finally block still closes the
                    // statement before the caller receives it.
                    list
                } finally {
                    statement.close()
                }
            }
        }
    }
}
