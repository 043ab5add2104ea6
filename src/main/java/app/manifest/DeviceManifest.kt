/*
 * Holds one device's full manifest: schedule windows, assets and a hash, plus optional power,
 * background audio, fallback and emergency settings.
 */
package app.manifest

data class DeviceManifest(
    val manifestVersion: Int, val deviceId: String, val generatedAt: String, val validFrom: String, val validUntil: String?,
    val publishId: String, val windows: List<ManifestWindow>, @JvmField val assets: List<ManifestAsset>, val hash: String,
    val powerSchedule: PowerSchedule?, val bgAudio: BgAudioConfig?, val fallback: FallbackAsset?, val emergency: EmergencyConfig?
)
