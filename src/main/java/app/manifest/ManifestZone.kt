/*
 * Places one screen zone by position, size and z order, with its content sources, playback
 * settings, config, animation, rules and bindings.
 */
package app.manifest

data class ManifestZone(
  @JvmField val id: String, @JvmField val type: ZoneType, val readiness: String,
  val x: Int, val y: Int, val w: Int, val h: Int, @JvmField val z: Int,
  val assetId: String?, val assetIds: List<String>,
  val feedUrl: String?, val dataUrl: String?,
  val durationSec: Int, val volume: Int, val transition: String,
  @JvmField val config: Map<String, Any>,
  val lifecycleVersion: Int, val watchdogMs: Int,
  val animation: Map<String, Any>, val rules: List<Any>, val bindings: List<Any>,
)
