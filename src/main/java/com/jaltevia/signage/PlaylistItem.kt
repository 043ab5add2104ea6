package com.jaltevia.signage

/** One item handed to the single-item renderer; [localUri] is the file or URL it plays. */
data class PlaylistItem(
    val id: Int,
    val itemId: Int,
    val mediaId: Int,
    val playlistId: Int,
    val position: Int,
    val localUri: String,
    val type: String,
    val assetId: String,
    val durationSec: Int,
    val volume: Int,
    val videoCodec: String? = null,
    val originalUrl: String? = null,
) {
    val url: String get() = localUri
    val duration: Int get() = durationSec
}
