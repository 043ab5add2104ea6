/*
 * Serves as a callback that either reads play_events or throws, depending on classId. Variant 3
 * takes a SQLiteConnection and returns the oldest play_events rows, mapped to PlayEventEntity, in
 * playedAt order. Any other classId casts its input to Int and then always throws
 * IndexOutOfBoundsException with value in the message. The statement is closed in finally, whether
 * mapping succeeds or fails.
 */
package androidx.room.support

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.jaltevia.signage.PlayEventEntity

/** Shared callback; [classId] picks the variant and [value] is the number it works with. */
class PlayEventQueryFunction(
    @JvmField val value: Int,
    @JvmField val classId: Int
) : (Any?) -> Any? {

    /**
     * Variant 3 uses [value] as the row limit.
     */
    override fun invoke(o: Any?): Any? {
        return when (classId) {
            3 -> {
                val connection = o as SQLiteConnection
                // Rows come back oldest first by playedAt. A value of 0 returns an empty list, and
                // in SQLite a negative LIMIT means no upper bound.
                val statement = connection.prepare("SELECT * FROM play_events ORDER BY playedAt ASC LIMIT ?")
                try {
                    // The Int value is widened to Long because bindLong is the binding used for
                    // the LIMIT parameter.
                    statement.bindLong(1, value.toLong())
                    // All column indices are looked up before stepping, so a missing column throws
                    // before any row is mapped.
                    val idColumn = getColumnIndexOrThrow(statement, "id")
                    val deviceIdColumn = getColumnIndexOrThrow(statement, "deviceId")
                    val mediaIdColumn = getColumnIndexOrThrow(statement, "mediaId")
                    val mediaNameColumn = getColumnIndexOrThrow(statement, "mediaName")
                    val mediaTypeColumn = getColumnIndexOrThrow(statement, "mediaType")
                    val playlistIdColumn = getColumnIndexOrThrow(statement, "playlistId")
                    val durationMsColumn = getColumnIndexOrThrow(statement, "durationMs")
                    val playedAtColumn = getColumnIndexOrThrow(statement, "playedAt")
                    val list = ArrayList<PlayEventEntity>()
                    // mediaId and playlistId are read as Long and narrowed to Int, with null kept
                    // wherever the column is NULL.
                    while (statement.step()) {
                        list.add(
                            PlayEventEntity(
                                statement.getLong(idColumn),
                                statement.getText(deviceIdColumn),
                                if (statement.isNull(mediaIdColumn)) null else statement.getLong(mediaIdColumn).toInt(),
                                statement.getText(mediaNameColumn),
                                if (statement.isNull(mediaTypeColumn)) null else statement.getText(mediaTypeColumn),
                                if (statement.isNull(playlistIdColumn)) null else statement.getLong(playlistIdColumn).toInt(),
                                statement.getLong(durationMsColumn),
                                statement.getLong(playedAtColumn)
                            )
                        )
                    }
                    // The finally block closes the statement after this list is chosen as the
                    // result.
                    list
                } finally {
                    statement.close()
                }
            }
            else -> {
                // A non-Int input fails here with ClassCastException instead of the exception
                // below.
                o as Int
                // Whatever value holds, this branch never returns normally.
                throw IndexOutOfBoundsException("Collection doesn't contain element at index $value.")
            }
        }
    }
}
