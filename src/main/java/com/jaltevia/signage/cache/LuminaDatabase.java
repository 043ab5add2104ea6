/*
 * Declares the Room database for the cache. Its tables hold cached playlist items, sync log
 * entries, queued commands, manifest state, manifest assets and play events, at schema version 9.
 * Callers get it from the static getInstance, which hands the context to the BusPublishTask held
 * in MIGRATION_LOCK. Reads and writes then go through the four DAO accessors, whose
 * implementations Room generates.
 */
package com.jaltevia.signage.cache;

import android.content.Context;
import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.jaltevia.signage.PlayEventDao;
import com.jaltevia.signage.PlayEventEntity;
import com.jaltevia.signage.mdm.CommandEntity;
import com.jaltevia.signage.mdm.CommandQueueDao;

import database.BusPublishTask;
import database.VersionMigration;

/**
 * Because exportSchema is false, Room writes no schema file at build time. A change to these
 * entities still needs the version number raised.
 */
@Database(
    entities = {
        CachedPlaylistItem.class,
        SyncLogEntry.class,
        CommandEntity.class,
        ManifestEntity.class,
        ManifestAssetEntity.class,
        PlayEventEntity.class,
    },
    version = 9,
    exportSchema = false
)
public abstract class LuminaDatabase extends RoomDatabase {

    public abstract PlaylistCacheDao playlistCacheDao();
    public abstract CommandQueueDao  commandQueueDao();
    public abstract ManifestDao      manifestDao();
    public abstract PlayEventDao     playEventDao();

    // Being volatile, a reference written here by one thread is visible to threads that read it
    // afterwards.
    public static volatile LuminaDatabase INSTANCE;
    public static final BusPublishTask MIGRATION_LOCK = new BusPublishTask();

    // There is one VersionMigration for each consecutive step from 2→3 up to 8→9. The third
    // argument takes a different value, 0 to 6, at each step.
    public static final VersionMigration MIGRATION_2_3 = new VersionMigration(2, 3, 0);
    public static final VersionMigration MIGRATION_3_4 = new VersionMigration(3, 4, 1);
    public static final VersionMigration MIGRATION_4_5 = new VersionMigration(4, 5, 2);
    public static final VersionMigration MIGRATION_5_6 = new VersionMigration(5, 6, 3);
    public static final VersionMigration MIGRATION_6_7 = new VersionMigration(6, 7, 4);
    public static final VersionMigration MIGRATION_7_8 = new VersionMigration(7, 8, 5);
    public static final VersionMigration MIGRATION_8_9 = new VersionMigration(8, 9, 6);

    public static LuminaDatabase getInstance(Context context) {
        return MIGRATION_LOCK.getInstance(context);
    }
}
