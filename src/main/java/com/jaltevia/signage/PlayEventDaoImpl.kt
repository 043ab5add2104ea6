/*
 * Implements PlayEventDao over the play_events table, running each statement through Room's
 * performSuspending. count and getPending run read-only, while deletes, inserts and pruning run as
 * writes inside a transaction.
 */
package com.jaltevia.signage

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.support.CommandRetryQueryFunction
import androidx.room.support.PlayEventQueryFunction
import androidx.room.util.performSuspending

class PlayEventDaoImpl(
    val db: RoomDatabase,
) : PlayEventDao {
    val insertAdapter = MultiEntityInsertAdapter(0)

    /**
     * COUNT(*) returns one row, so the 0 branch covers only a statement that yields nothing; the
     * Long result is narrowed to Int.
     */
    override suspend fun count(): Int = performSuspending(db, true, false) { connection ->
        connection.prepare("SELECT COUNT(*) FROM play_events").use { stmt ->
            if (stmt.step()) stmt.getLong(0).toInt() else 0
        }
    }

    override suspend fun delete(id: Long) {
        performSuspending(db, false, true) { connection ->
            connection.prepare("DELETE FROM play_events WHERE id = ?").use { stmt ->
                stmt.bindLong(1, id)
                // Deleting an id that is not in the table changes no rows and raises no error.
                stmt.step()
            }
        }
    }

    override suspend fun deleteByIds(ids: List<Long>) {
        val builder = StringBuilder()
        builder.append("DELETE FROM play_events WHERE id IN (")
        // One placeholder per id keeps the bind indices aligned; for example, ids [4, 9] give "IN
        // (?,?)" with 4 bound at 1 and 9 at 2.
        appendPlaceholders(builder, ids.size)
        val sql = builder.append(")").toString()
        performSuspending(db, false, true) { connection ->
            connection.prepare(sql).use { stmt ->
                var index = 1
                // SQLite bind indices start at 1, which is why index begins at 1 rather than 0.
                for (item in ids) {
                    stmt.bindLong(index, item)
                    index++
                }
                stmt.step()
            }
        }
    }

    /**
     * Returns oldest events first, at most limit rows. Column indices are resolved once before
     * stepping, and the two nullable ids are narrowed from Long to Int.
     */
    override suspend fun getPending(limit: Int): List<PlayEventEntity> =
        performSuspending(db, true, false) { PlayEventQueryFunction(limit, 3).invoke(it) } as List<PlayEventEntity>

    override suspend fun insert(event: PlayEventEntity) {
        performSuspending(db, false, true) { connection ->
            insertAdapter.insert(connection, event)
        }
    }

    override suspend fun pruneOlderThan(cutoff: Long) {
        // The cutoff is passed unchanged to CommandRetryQueryFunction inside a write transaction.
        performSuspending(db, false, true) { CommandRetryQueryFunction(cutoff, 2).invoke(it) }
    }
}
