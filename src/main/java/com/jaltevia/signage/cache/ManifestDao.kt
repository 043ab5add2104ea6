/*
 * Reads and updates the download manifest stored for a device and the asset rows listed under it.
 * Rows are keyed by deviceId and, for assets, also by manifest hash. The manifest_state row holds
 * the hash, download state, downloaded count, play URI and activation time. Each manifest_assets
 * row holds its own state, local path and byte count. Progress for one hash is
 * getDownloadedAssetCount against getTotalAssetCount, and pruneOldAssets clears rows left over
 * from earlier hashes.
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
public interface ManifestDao {

    /**
     * Returns null when the device has no manifest row.
     */
    @Query("SELECT * FROM manifest_state WHERE deviceId = :deviceId LIMIT 1")
    suspend fun getManifest(deviceId: String): ManifestEntity?

    @Query("SELECT manifestHash FROM manifest_state WHERE deviceId = :deviceId LIMIT 1")
    suspend fun getManifestHash(deviceId: String): String?

    @Query("\n        SELECT COUNT(*) FROM manifest_assets\n        WHERE deviceId = :deviceId AND manifestHash = :hash\n    ")
    suspend fun getTotalAssetCount(deviceId: String, hash: String): Int

    /**
     * Counts DONE and VERIFIED rows as downloaded. With 5 assets under a hash, of which 3 are DONE
     * or VERIFIED, this returns 3 against a total of 5.
     */
    @Query("\n        SELECT COUNT(*) FROM manifest_assets\n        WHERE deviceId = :deviceId AND manifestHash = :hash\n          AND state IN ('DONE', 'VERIFIED')\n    ")
    suspend fun getDownloadedAssetCount(deviceId: String, hash: String): Int

    /**
     * The list follows the position column, so callers get playback order.
     */
    @Query("SELECT * FROM manifest_assets WHERE deviceId = :deviceId AND manifestHash = :hash ORDER BY position ASC")
    suspend fun getAssets(deviceId: String, hash: String): List<ManifestAssetEntity>

    /**
     * A row that clashes on a primary or unique key replaces the stored one instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertManifest(manifest: ManifestEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAssets(assets: List<ManifestAssetEntity>)

    @Transaction
    suspend fun resetForNewManifest(
        deviceId: String,
        manifest: ManifestEntity,
        assets: List<ManifestAssetEntity>,
    )

    /**
     * FAILED rows come back together with PENDING ones. They are ordered by rowId, unlike
     * getAssets.
     */
    @Query("\n        SELECT * FROM manifest_assets\n        WHERE deviceId = :deviceId\n          AND manifestHash = :hash\n          AND state IN ('PENDING', 'FAILED')\n        ORDER BY rowId ASC\n    ")
    suspend fun getPendingAssets(deviceId: String, hash: String): List<ManifestAssetEntity>

    /**
     * Deletes the device's asset rows under every hash.
     */
    @Query("DELETE FROM manifest_assets WHERE deviceId = :deviceId")
    suspend fun deleteAllAssetsForDevice(deviceId: String)

    /**
     * When currentHash is null, the != test is NULL for every row, so nothing is deleted.
     */
    @Query("\n        DELETE FROM manifest_assets\n        WHERE deviceId = :deviceId\n          AND manifestHash != :currentHash\n          AND manifestHash NOT IN (\n              SELECT DISTINCT manifestHash FROM manifest_state WHERE deviceId = :deviceId\n          )\n    ")
    suspend fun pruneOldAssets(deviceId: String, currentHash: String?)

    /**
     * Only a finished asset yields a path, under any hash. If several rows match, LIMIT 1 without
     * ORDER BY leaves the choice of row unspecified.
     */
    @Query("\n        SELECT localPath FROM manifest_assets\n        WHERE deviceId = :deviceId AND assetKey = :key\n          AND state IN ('DONE', 'VERIFIED')\n        LIMIT 1\n    ")
    suspend fun getAssetLocalPath(deviceId: String, key: String): String?

    @Query("\n        UPDATE manifest_assets\n        SET state = :state, localPath = :localPath, bytesDownloaded = :bytes,\n            completedAt = CASE WHEN :state IN ('DONE', 'VERIFIED') THEN :now ELSE NULL END\n        WHERE deviceId = :deviceId AND assetKey = :key\n    ")
    suspend fun updateAssetState(
        deviceId: String, key: String, state: String,
        localPath: String?, bytes: Long, now: Long)

    /**
     * Writes a null uri as NULL, clearing any stored play URI.
     */
    @Query("\n        UPDATE manifest_state\n        SET downloadState = :state, downloadedAssets = :downloaded, localPlayUri = :uri\n        WHERE deviceId = :deviceId\n    ")
    suspend fun updateDownloadProgress(
        deviceId: String, state: String, downloaded: Int,
        uri: String?)

    /**
     * Sets the state and activation time on the device's manifest row, whatever its hash.
     */
    @Query("\n        UPDATE manifest_state\n        SET downloadState = :state, activatedAt = :activatedAt\n        WHERE deviceId = :deviceId\n    ")
    suspend fun updateActivationState(
        deviceId: String, state: String, activatedAt: Long)
}
