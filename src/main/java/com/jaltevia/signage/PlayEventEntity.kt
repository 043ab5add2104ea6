package com.jaltevia.signage

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One played item for proof of play (play_events). An id of 0 lets the insert assign the key.
 */
@Entity(
    tableName = "play_events",
    indices = [Index(value = ["deviceId", "playedAt"])]
)
data class PlayEventEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val deviceId: String,
    val mediaId: Int?,
    val mediaName: String,
    val mediaType: String?,
    val playlistId: Int?,
    val durationMs: Long,
    val playedAt: Long
)
