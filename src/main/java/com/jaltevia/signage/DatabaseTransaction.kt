package com.jaltevia.signage

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.cache.dao.ManifestDaoImpl
import app.cache.dao.PlaylistCacheDaoImpl
import com.jaltevia.signage.cache.ManifestEntity
import com.jaltevia.signage.cache.SyncLogEntry
import com.jaltevia.signage.mdm.CommandEntity
import app.device.CommandQueueDaoImpl

// Connection callback for the DAO writes; kind selects which write runs with owner and argument.
class DatabaseTransaction(val owner: Any, val kind: Int, val argument: Any) : (SQLiteConnection) -> Any {
    /**
     * Only the fallback kind returns a value, the command's row id. Kinds 0–5 return Unit. Any
     * kind outside 0–5 falls through to the command insert.
     */
    override fun invoke(_connection: SQLiteConnection): Any {
        when (kind) {
            0 -> { // inserts one play event
                (owner as PlayEventDaoImpl).insertAdapter.insert(_connection, argument as PlayEventEntity)
            }
            1 -> { // runs the SQL held in owner with the ids from argument bound in order
                val _stmt: SQLiteStatement = _connection.prepare(owner as String)
                try {
                    // SQLite parameter indexes start at 1, so each id goes to the next placeholder
                    // in list order. For example, [7, 9] binds 1→7 and 2→9. Every element must be
                    // a Number, and the SQL needs one placeholder per element.
                    var _argIndex = 1
                    val _iterator = (argument as List<*>).iterator()
                    while (_iterator.hasNext()) {
                        val id = (_iterator.next() as Number).toLong()
                        _stmt.bindLong(_argIndex, id)
                        _argIndex++
                    }
                    // The statement is stepped once to run the write. No result rows are read.
                    _stmt.step()
                } finally {
                    // The statement is closed even when binding or stepping throws.
                    _stmt.close()
                }
            }
            2 -> { // inserts a list through the manifest DAO
                (owner as ManifestDaoImpl).updateAdapter.insert(_connection, argument as List<Any>)
            }
            3 -> { // inserts one manifest
                (owner as ManifestDaoImpl).insertAdapter.insert(_connection, argument as ManifestEntity)
            }
            4 -> { // inserts one sync log entry
                (owner as PlaylistCacheDaoImpl).updateAdapter.insert(_connection, argument as SyncLogEntry)
            }
            5 -> { // inserts a list through the playlist cache DAO
                (owner as PlaylistCacheDaoImpl).insertAdapter.insert(_connection, argument as List<Any>)
            }
            else -> { // inserts one command and returns its row id
                return (owner as CommandQueueDaoImpl).insertionAdapter.insertAndReturnId(_connection, argument as CommandEntity)
            }
        }
        return Unit
    }
}
