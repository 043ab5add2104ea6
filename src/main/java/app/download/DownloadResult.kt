package app.download

/** The outcome of downloading one asset: its local path on success, else the error. */
data class DownloadResult(
    val assetId: String,
    val success: Boolean,
    val path: String? = null,
    val error: String? = null,
)
