/*
 * Holds one background audio track, its daily time range and active days.
 */
package app.manifest

data class BgAudioSlot(val assetId: String, val trackUrl: String, val trackName: String, val trackSize: Long?, val startTime: String, val endTime: String, val activeDays: List<String>)
