package database

import android.content.Context
import androidx.room.Room
import com.jaltevia.signage.cache.LuminaDatabase

/**
 * Holds the one process-wide LuminaDatabase (LuminaDatabase.MIGRATION_LOCK). The first caller
 * builds it with every migration step; later callers get the same instance.
 */
class BusPublishTask {

    fun getInstance(context: Context): LuminaDatabase =
        LuminaDatabase.INSTANCE ?: synchronized(this) {
            LuminaDatabase.INSTANCE ?: Room.databaseBuilder(
                context.applicationContext, LuminaDatabase::class.java, "lumina.db"
            ).addMigrations(
                LuminaDatabase.MIGRATION_2_3, LuminaDatabase.MIGRATION_3_4, LuminaDatabase.MIGRATION_4_5,
                LuminaDatabase.MIGRATION_5_6, LuminaDatabase.MIGRATION_6_7, LuminaDatabase.MIGRATION_7_8,
                LuminaDatabase.MIGRATION_8_9
            ).build().also { LuminaDatabase.INSTANCE = it }
        }
}
