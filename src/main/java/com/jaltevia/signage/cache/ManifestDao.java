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
 * Every method takes a trailing continuation and is scoped to one deviceId.
 */
@Dao
public interface ManifestDao {

    @Query("SELECT * FROM manifest_state WHERE deviceId = :deviceId LIMIT 1")
    Object getManifest(String deviceId, d_2<? super ManifestEntity> cont);

    @Query("SELECT manifestHash FROM manifest_state WHERE deviceId = :deviceId LIMIT 1")
    Object getManifestHash(String deviceId, d_2<? super String> cont);

    @Query("\n        SELECT COUNT(*) FROM manifest_assets\n        WHERE deviceId = :deviceId AND manifestHash = :hash\n    ")
    Object getTotalAssetCount(String deviceId, String hash, d_2<? super Integer> cont);

    /**
     * DONE and VERIFIED both count as downloaded. getAssetLocalPath and the completedAt rule in
     * updateAssetState use the same two states.
     */
    @Query("\n        SELECT COUNT(*) FROM manifest_assets\n        WHERE deviceId = :deviceId AND manifestHash = :hash\n          AND state IN ('DONE', 'VERIFIED')\n    ")
    Object getDownloadedAssetCount(String deviceId, String hash, d_2<? super Integer> cont);

    @Query("SELECT * FROM manifest_assets WHERE deviceId = :deviceId AND manifestHash = :hash ORDER BY position ASC")
    Object getAssets(String deviceId, String hash, d_2<? super List<ManifestAssetEntity>> cont);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Object upsertManifest(ManifestEntity manifest, d_2<? super l_2> cont);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Object insertAssets(List<ManifestAssetEntity> assets, d_2<? super l_2> cont);

    @Transaction
    Object resetForNewManifest(
        String deviceId,
        ManifestEntity manifest,
        List<ManifestAssetEntity> assets,
        d_2<? super l_2> cont
    );

    /**
     * FAILED assets are retried along with PENDING ones. They are ordered by rowId, which is
     * insertion order, not by position as in getAssets.
     */
    @Query("\n        SELECT * FROM manifest_assets\n        WHERE deviceId = :deviceId\n          AND manifestHash = :hash\n          AND state IN ('PENDING', 'FAILED')\n        ORDER BY rowId ASC\n    ")
    Object getPendingAssets(String deviceId, String hash, d_2<? super List<ManifestAssetEntity>> cont);

    @Query("DELETE FROM manifest_assets WHERE deviceId = :deviceId")
    Object deleteAllAssetsForDevice(String deviceId, d_2<? super l_2> cont);

    /**
     * Keeps assets for currentHash and for any hash still in manifest_state for this device, and
     * deletes the rest. If currentHash is null, "!=" is never true, so nothing is deleted.
     */
    @Query("\n        DELETE FROM manifest_assets\n        WHERE deviceId = :deviceId\n          AND manifestHash != :currentHash\n          AND manifestHash NOT IN (\n              SELECT DISTINCT manifestHash FROM manifest_state WHERE deviceId = :deviceId\n          )\n    ")
    Object pruneOldAssets(String deviceId, String currentHash, d_2<? super l_2> cont);

    /**
     * Matches on key only, so a finished copy under any manifest hash can be returned.
     */
    @Query("\n        SELECT localPath FROM manifest_assets\n        WHERE deviceId = :deviceId AND assetKey = :key\n          AND state IN ('DONE', 'VERIFIED')\n        LIMIT 1\n    ")
    Object getAssetLocalPath(String deviceId, String key, d_2<? super String> cont);

    /**
     * completedAt takes now only for DONE or VERIFIED and is cleared to NULL otherwise. The update
     * hits every row with this key, across all hashes.
     */
    @Query("\n        UPDATE manifest_assets\n        SET state = :state, localPath = :localPath, bytesDownloaded = :bytes,\n            completedAt = CASE WHEN :state IN ('DONE', 'VERIFIED') THEN :now ELSE NULL END\n        WHERE deviceId = :deviceId AND assetKey = :key\n    ")
    Object updateAssetState(
        String deviceId, String key, String state,
        String localPath, long bytes, long now, d_2<? super l_2> cont);

    /**
     * Does nothing when the device has no manifest_state row.
     */
    @Query("\n        UPDATE manifest_state\n        SET downloadState = :state, downloadedAssets = :downloaded, localPlayUri = :uri\n        WHERE deviceId = :deviceId\n    ")
    Object updateDownloadProgress(
        String deviceId, String state, int downloaded,
        String uri, d_2<? super l_2> cont);

    @Query("\n        UPDATE manifest_state\n        SET downloadState = :state, activatedAt = :activatedAt\n        WHERE deviceId = :deviceId\n    ")
    Object updateActivationState(
        String deviceId, String state, long activatedAt, d_2<? super l_2> cont);
}
