package com.jaltevia.signage.cache

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * SyncLogEntry — one row per sync attempt (success or failure).
 */
@Entity(
    tableName = "sync_log",
    indices   = [Index(value = ["deviceId", "timestamp"])],
)
/**
 * A rowId of 0 lets Room assign the next id on insert. The (deviceId, timestamp) index serves
 * per-device lookups in time order. Like receivedAt, timestamp is taken when the object is built.
 */
data class SyncLogEntry(
    @PrimaryKey(autoGenerate = true)
    val rowId: Long = 0L,

    val deviceId: String,

    /** Wall-clock time of the sync attempt (System.currentTimeMillis()) */
    val timestamp: Long = System.currentTimeMillis(),

    /** Whether the sync attempt succeeded. */
    val success: Boolean,

    /** Number of items in the synced content */
    val itemCount: Int = 0,

    val playlistId: Int = 0,

    val playlistName: String = "",

    /** Error description when the attempt failed. */
    val errorMessage: String = "",

    /** true = the content was served from the local cache. */
    val servedFromCache: Boolean = false,

    /** Age in ms of the cached content that was served. */
    val cacheAgeMs: Long = 0L,
)
