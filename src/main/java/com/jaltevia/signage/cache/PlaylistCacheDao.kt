/*
 * Keeps the playlist items cached for each device, plus a per-device sync log, in the Room tables
 * cached_playlist_items and sync_log. Items move between download states such as PENDING, FAILED,
 * DONE and SKIPPED through updateDownloadState. The count queries split items into downloaded,
 * pending and downloadable sets. Log entries are added with insertSyncLog, read newest first and
 * trimmed by trimSyncLog.
 */
package com.jaltevia.signage.cache;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

/**
 * Room generates the implementation of each query and insert below.
 */
@Dao
public interface PlaylistCacheDao {

    // ── Playlist items ────────────────────────────────────────────────────────

    @Query("SELECT * FROM cached_playlist_items WHERE deviceId = :deviceId ORDER BY position ASC")
    suspend fun getItems(deviceId: String): List<CachedPlaylistItem>

    /**
     * Returns only items tagged with the given manifest hash, in position order.
     */
    @Query("SELECT * FROM cached_playlist_items WHERE deviceId = :deviceId AND manifestHash = :manifestHash ORDER BY position ASC")
    suspend fun getItemsByManifestHash(deviceId: String, manifestHash: String): List<CachedPlaylistItem>

    /**
     * A row that clashes on a primary or unique key replaces the stored one instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertItems(items: List<CachedPlaylistItem>)

    /**
     * Removes every cached item for the device, whatever its state.
     */
    @Query("DELETE FROM cached_playlist_items WHERE deviceId = :deviceId")
    suspend fun deleteItems(deviceId: String)

    /** Atomically replaces the cached playlist for one device. */
    @Transaction
    suspend fun replacePlaylist(deviceId: String, items: List<CachedPlaylistItem>)

    /**
     * Counts all of the device's items, whatever their download state.
     */
    @Query("SELECT COUNT(*) FROM cached_playlist_items WHERE deviceId = :deviceId")
    suspend fun getCachedItemCount(deviceId: String): Int

    /**
     * SQL MAX over no rows is NULL, so a device with nothing cached gives null.
     */
    @Query("SELECT MAX(cachedAt) FROM cached_playlist_items WHERE deviceId = :deviceId")
    suspend fun getLastCachedAt(deviceId: String): Long?

    @Query("\n        SELECT COUNT(*) FROM cached_playlist_items\n        WHERE deviceId = :deviceId AND downloadState = 'DONE'\n    ")
    suspend fun getDownloadedCount(deviceId: String): Int

    /**
     * Anything other than DONE or SKIPPED counts as pending. Say 10 items hold 6 DONE and 1
     * SKIPPED: this query gives 3, getDownloadedCount gives 6 and getDownloadableCount gives 9.
     */
    @Query("\n        SELECT COUNT(*) FROM cached_playlist_items\n        WHERE deviceId = :deviceId AND downloadState NOT IN ('DONE', 'SKIPPED')\n    ")
    suspend fun getPendingCount(deviceId: String): Int

    /**
     * SKIPPED items are left out here, so they count neither as downloaded nor as pending.
     */
    @Query("\n        SELECT COUNT(*) FROM cached_playlist_items\n        WHERE deviceId = :deviceId AND downloadState != 'SKIPPED'\n    ")
    suspend fun getDownloadableCount(deviceId: String): Int

    /**
     * Updates every row of the device with that mediaId. A null localPath clears the stored path.
     */
    @Query("\n        UPDATE cached_playlist_items\n        SET downloadState = :state, localPath = :localPath\n        WHERE deviceId = :deviceId AND mediaId = :mediaId\n    ")
    suspend fun updateDownloadState(deviceId: String, mediaId: Int, state: String, localPath: String?)

    /**
     * FAILED items come back with PENDING ones, in playlist position order.
     */
    @Query("\n        SELECT * FROM cached_playlist_items\n        WHERE deviceId = :deviceId\n          AND downloadState IN ('PENDING', 'FAILED')\n        ORDER BY position ASC\n    ")
    suspend fun getPendingDownloads(deviceId: String): List<CachedPlaylistItem>

    // ── Sync log ──────────────────────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSyncLog(entry: SyncLogEntry)

    /**
     * Returns the newest entries first, at most limit of them.
     */
    @Query("\n        SELECT * FROM sync_log\n        WHERE deviceId = :deviceId\n        ORDER BY timestamp DESC\n        LIMIT :limit\n    ")
    suspend fun getRecentLogs(deviceId: String, limit: Int): List<SyncLogEntry>

    /**
     * Returns null when the device has no successful sync entry.
     */
    @Query("SELECT * FROM sync_log WHERE deviceId = :deviceId AND success = 1 ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLastSuccessfulSync(deviceId: String): SyncLogEntry?

    @Query("SELECT COUNT(*) FROM sync_log WHERE deviceId = :deviceId AND success = 0 AND timestamp > :since")
    suspend fun getFailureCountSince(deviceId: String, since: Long): Int

    /**
     * Keeps the device's 500 newest entries and deletes the rest. For example, 620 rows lose their
     * 120 oldest. The outer deviceId test leaves other devices' rows alone. Ties on timestamp at
     * the cut leave which rows survive unspecified.
     */
    @Query("\n        DELETE FROM sync_log WHERE rowId NOT IN (\n            SELECT rowId FROM sync_log\n            WHERE deviceId = :deviceId\n            ORDER BY timestamp DESC\n            LIMIT 500\n        ) AND deviceId = :deviceId\n    ")
    suspend fun trimSyncLog(deviceId: String)
}
