/*
 * A timed window with its loop flag, playlist items and screen zones.
 */
package app.manifest

data class ManifestWindow(val id: String, val start: String, val end: String, val loop: Boolean, val items: List<ManifestItem>, @JvmField val zones: List<ManifestZone>)
