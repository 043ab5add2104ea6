package app.download

/** The outcome of downloading one asset: its local path on success, else the error. */
data class DownloadResult(
    val assetId: String,
    val success: Boolean,
    val path: String? = null,
    val error: String? = null,
) {
    /** The form AssetDownloadTask calls: the trailing defaults mask is ignored, every value is given. */
    constructor(assetId: String, success: Boolean, path: String?, error: String?, mask: Int) : this(assetId, success, path, error)
}
