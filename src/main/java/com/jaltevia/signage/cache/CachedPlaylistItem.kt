package com.jaltevia.signage.cache

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One item of a device's cached playlist (cached_playlist_items), kept in position order. rowId 0
 * lets the insert assign the key; localPath stays null until the file is on disk.
 */
@Entity(
    tableName = "cached_playlist_items",
    indices = [Index(value = ["deviceId", "position"])]
)
data class CachedPlaylistItem(
    @PrimaryKey(autoGenerate = true)
    val rowId: Long = 0,
    val deviceId: String,
    val id: Int,
    val itemId: Int,
    val mediaId: Int,
    val playlistId: Int,
    val position: Int,
    val name: String,
    val type: String,
    val url: String,
    val duration: Int,
    val volume: Int,
    val cachedAt: Long,
    val playlistName: String,
    val assignedAt: String,
    val manifestHash: String,
    val localPath: String?,
    val downloadState: String
)
