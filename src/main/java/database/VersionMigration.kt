package database

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import app.cache.dao.LuminaDatabaseOpenDelegate
import com.jaltevia.signage.cache.LuminaDatabase_Impl

/**
 * One step of LuminaDatabase's migrations (kind 0 is 2→3 … kind 6 is 8→9). Each step creates every
 * table and index of the current schema that the file does not hold yet; rows already there stay.
 */
class VersionMigration(from: Int, to: Int, val kind: Int) : Migration(from, to) {

    override fun migrate(connection: SQLiteConnection) {
        LuminaDatabaseOpenDelegate(LuminaDatabase_Impl()).createAllTables(connection)
    }
}
