package app.manifest

/**
 * Checksum, size and mimeType may be null; localPath defaults to null.
 */
data class ManifestAsset(val assetId: String, val uri: String, val checksumSha256: String?, val sizeBytes: Long?, val mimeType: String?, val localPath: String? = null)
