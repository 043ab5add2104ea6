package com.jaltevia.signage.cache;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

import p6.l_2;

import t6.d_2;

/**
 * Every method takes a trailing continuation and filters by deviceId.
 */
@Dao
public interface PlaylistCacheDao {

    // ── Playlist items ────────────────────────────────────────────────────────

    @Query("SELECT * FROM cached_playlist_items WHERE deviceId = :deviceId ORDER BY position ASC")
    Object getItems(String deviceId, d_2<? super List<CachedPlaylistItem>> cont);

    @Query("SELECT * FROM cached_playlist_items WHERE deviceId = :deviceId AND manifestHash = :manifestHash ORDER BY position ASC")
    Object getItemsByManifestHash(String deviceId, String manifestHash, d_2<? super List<CachedPlaylistItem>> cont);

    /**
     * A row with the same primary key as an existing one replaces it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Object insertItems(List<CachedPlaylistItem> items, d_2<? super l_2> cont);

    @Query("DELETE FROM cached_playlist_items WHERE deviceId = :deviceId")
    Object deleteItems(String deviceId, d_2<? super l_2> cont);

    /** Atomically replaces the cached playlist for one device. */
    @Transaction
    Object replacePlaylist(String deviceId, List<CachedPlaylistItem> items, d_2<? super l_2> cont);

    @Query("SELECT COUNT(*) FROM cached_playlist_items WHERE deviceId = :deviceId")
    Object getCachedItemCount(String deviceId, d_2<? super Integer> cont);

    /**
     * Returns null when the device has no cached items, because MAX over no rows is NULL.
     */
    @Query("SELECT MAX(cachedAt) FROM cached_playlist_items WHERE deviceId = :deviceId")
    Object getLastCachedAt(String deviceId, d_2<? super Long> cont);

    @Query("\n        SELECT COUNT(*) FROM cached_playlist_items\n        WHERE deviceId = :deviceId AND downloadState = 'DONE'\n    ")
    Object getDownloadedCount(String deviceId, d_2<? super Integer> cont);

    /**
     * Counts every state except DONE and SKIPPED. That is wider than getPendingDownloads, which
     * returns only PENDING and FAILED.
     */
    @Query("\n        SELECT COUNT(*) FROM cached_playlist_items\n        WHERE deviceId = :deviceId AND downloadState NOT IN ('DONE', 'SKIPPED')\n    ")
    Object getPendingCount(String deviceId, d_2<? super Integer> cont);

    /**
     * Everything except SKIPPED, so getDownloadedCount never exceeds this count.
     */
    @Query("\n        SELECT COUNT(*) FROM cached_playlist_items\n        WHERE deviceId = :deviceId AND downloadState != 'SKIPPED'\n    ")
    Object getDownloadableCount(String deviceId, d_2<? super Integer> cont);

    @Query("\n        UPDATE cached_playlist_items\n        SET downloadState = :state, localPath = :localPath\n        WHERE deviceId = :deviceId AND mediaId = :mediaId\n    ")
    Object updateDownloadState(String deviceId, int state, String localPath, String mediaId, d_2<? super l_2> cont);

    @Query("\n        SELECT * FROM cached_playlist_items\n        WHERE deviceId = :deviceId\n          AND downloadState IN ('PENDING', 'FAILED')\n        ORDER BY position ASC\n    ")
    Object getPendingDownloads(String deviceId, d_2<? super List<CachedPlaylistItem>> cont);

    // ── Sync log ──────────────────────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Object insertSyncLog(SyncLogEntry entry, d_2<? super l_2> cont);

    /**
     * Newest first, at most limit rows.
     */
    @Query("\n        SELECT * FROM sync_log\n        WHERE deviceId = :deviceId\n        ORDER BY timestamp DESC\n        LIMIT :limit\n    ")
    Object getRecentLogs(String deviceId, int limit, d_2<? super List<SyncLogEntry>> cont);

    @Query("SELECT * FROM sync_log WHERE deviceId = :deviceId AND success = 1 ORDER BY timestamp DESC LIMIT 1")
    Object getLastSuccessfulSync(String deviceId, d_2<? super SyncLogEntry> cont);

    /**
     * Counts failures strictly after since.
     */
    @Query("SELECT COUNT(*) FROM sync_log WHERE deviceId = :deviceId AND success = 0 AND timestamp > :since")
    Object getFailureCountSince(String deviceId, long since, d_2<? super Integer> cont);

    /**
     * Keeps the 500 newest entries for this device. For example, 620 entries leaves 500 and
     * deletes 120. The outer deviceId filter leaves other devices' rows untouched.
     */
    @Query("\n        DELETE FROM sync_log WHERE rowId NOT IN (\n            SELECT rowId FROM sync_log\n            WHERE deviceId = :deviceId\n            ORDER BY timestamp DESC\n            LIMIT 500\n        ) AND deviceId = :deviceId\n    ")
    Object trimSyncLog(String deviceId, d_2<? super l_2> cont);
}
