package app.render

/**
 * A playlist entry ready for playback.
 *
 * [localPath] is null when the asset is loaded from [uri]. When set and not blank,
 * [resolveUri] returns `file://$localPath` so ExoPlayer reads directly from disk.
 */
data class PlaylistAsset(
    val uri: String,
    val mimeType: String,
    val durationMs: Long,
    val volume: Float,
    val localPath: String?,
) {
    fun resolveUri(): String {
        if (!localPath.isNullOrBlank()) return "file://$localPath"
        return uri
    }
}
