package androidx.room

import androidx.sqlite.SQLiteStatement

/**
 * Room's SQLiteStatementUtil facade is not visible from Kotlin; this forwards the one call that
 * LoadResult and RecentSyncLogQuery make to the top-level androidx.room.util.getColumnIndexOrThrow.
 */
internal object SQLiteStatementUtil {
    fun getColumnIndexOrThrow(stmt: SQLiteStatement, name: String): Int =
        androidx.room.util.getColumnIndexOrThrow(stmt, name)
}
