package com.jaltevia.signage.cache

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * ManifestEntity — stored state of a received manifest for a device.
 *
 * Keeps the full manifest JSON, what content it describes, its schedule
 * window and the progress of its asset download.
 */
@Entity(
    tableName = "manifest_state",
    indices    = [Index("deviceId")],
)
/**
 * deviceId is the primary key, so the table holds at most one manifest per device. receivedAt
 * takes the clock when the object is built, not when the row is written. Progress reads as
 * downloadedAssets of totalAssets, e.g. 3 of 10.
 */
data class ManifestEntity(
    @PrimaryKey
    val deviceId: String,

    val manifestHash: String,
    val manifestJson: String,    // full manifest as received

    val contentType  : String,
    val contentId    : String? = null,
    val contentName  : String = "",
    val templateId   : String? = null,
    val playlistId   : Int?    = null,

    val isImmediate     : Boolean  = true,
    // Schedule window in epoch ms; null when not set.
    val scheduleStartMs : Long?    = null,
    val scheduleEndMs   : Long?    = null,

    val totalAssets      : Int    = 0,
    val downloadedAssets : Int    = 0,

    val downloadState    : String = "PENDING",
    val localPlayUri     : String? = null,

    val receivedAt  : Long  = System.currentTimeMillis(),
    val activatedAt : Long? = null,

    val publishJobId: Int?  = null,
)
