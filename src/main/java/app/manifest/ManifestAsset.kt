/*
 * Describes one asset with optional checksum, size, media type and local path.
 */
package app.manifest

data class ManifestAsset(@JvmField val assetId: String, @JvmField val uri: String, val checksumSha256: String?, val sizeBytes: Long?, @JvmField val mimeType: String?, val localPath: String? = null)
