/*
 * Names the asset, its location and media type for fallback playback.
 */
package app.manifest

data class FallbackAsset(val assetId: String, val uri: String, val mimeType: String)
