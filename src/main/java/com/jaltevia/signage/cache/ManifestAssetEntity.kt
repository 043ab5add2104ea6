/*
 * Describes one row of manifest_assets: an asset in a device's manifest, holding its download
 * state and its playback settings.
 */
package com.jaltevia.signage.cache

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows only one row per deviceId and assetKey pair, and a second row with the
 * same pair breaks the constraint. The other index covers lookups by device and manifest hash.
 */
@Entity(
    tableName = "manifest_assets",
    indices = [
        Index(value = ["deviceId", "manifestHash"]),
        Index(value = ["deviceId", "assetKey"], unique = true)
    ]
)
/**
 * With rowId 0, Room assigns the key. A new row starts in state "PENDING" with 0 bytes downloaded,
 * and createdAt is taken when the object is constructed.
 */
data class ManifestAssetEntity(
    @PrimaryKey(autoGenerate = true)
    val rowId: Long = 0,
    val deviceId: String,
    val manifestHash: String,
    val assetKey: String,
    val assetType: String,
    val url: String,
    val fileSize: Long? = null,
    val contentHash: String? = null,
    val localPath: String? = null,
    val state: String = "PENDING",
    val bytesDownloaded: Long = 0L,
    val duration: Int = 5,
    val volume: Int = 100,
    val position: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val completedAt: Long? = null
)
