/*
 * One playlist entry; transition defaults to CUT and volume to 100.
 */
package app.manifest

data class ManifestItem(val id: String, val assetId: String, val type: AssetType, val durationSec: Int, val transition: TransitionType = TransitionType.CUT, val volume: Int = 100)
