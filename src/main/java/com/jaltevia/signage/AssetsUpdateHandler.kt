package com.jaltevia.signage

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import app.render.RenderEngine

// Forwards a native playlist zone to the renderer, building its assets JSON
// from the current manifest when none was given.
class AssetsUpdateHandler(
    val playbackEngine: PlaybackEngine,
    val updateSink: RenderEngine
) : Function6<String, Int, Int, Int, Int, String, Unit> {
    override fun invoke(
        zoneId: String,
        x: Int, y: Int, width: Int, height: Int,
        assetsJson: String
    ) {
        // If caller passed "[]" or blank, build the playlist from the active manifest's
        // assets (all assets whose assetId starts with "playlist_${zoneId}_" or fallback
        // to all playlist_ assets). Without a manifest the playlist stays "[]".
        val resolvedJson = if (assetsJson == "[]" || assetsJson.isBlank()) {
            // With no current manifest, the playlist stays "[]".
            val manifest = playbackEngine.currentManifest
            if (manifest != null) {
                val allAssets = manifest.assets
                val prefix    = "playlist_${zoneId}_"
                // The trailing underscore keeps zone "A" from matching "playlist_AB_…" assets.
                var tagged = allAssets.filter { it.assetId.startsWith(prefix) }
                // If nothing matches this zone, every "playlist_" asset is used, including ones
                // tagged for other zones.
                if (tagged.isEmpty()) tagged = allAssets.filter { it.assetId.startsWith("playlist_") }
                var cacheHits = 0
                var streamFallbacks = 0
                val arr = JSONArray()
                tagged.forEach { asset ->
                    val cachedPath = playbackEngine.assetIndex.findCachedPath(asset.assetId)
                    val assetJson = JSONObject().apply {
                        put("uri",      asset.uri)
                        // Every asset gets a fixed 15-second duration and full volume. A missing
                        // mimeType is sent as "video/mp4".
                        put("mimeType", asset.mimeType ?: "video/mp4")
                        put("duration", 15.0)
                        put("volume",   100.0)
                        // localPath is added only for a non-blank cached path. Without it the
                        // renderer receives just the uri, which is counted as a stream fallback.
                        if (!cachedPath.isNullOrBlank()) {
                            put("localPath", cachedPath)
                            cacheHits++
                        } else {
                            streamFallbacks++
                        }
                    }
                    arr.put(assetJson)
                }
                Log.i("PlaybackEngineV2", "buildJsonArray: ${tagged.size} assets → $cacheHits cache hits, $streamFallbacks stream fallbacks")
                arr.toString()
            } else {
                "[]"
            }
        } else {
            // Caller-supplied JSON that is neither blank nor "[]" is passed through unchanged and
            // unchecked.
            assetsJson
        }

        updateSink.playNativePlaylistZone(
            zoneId  = zoneId, 
            x       = x, 
            y       = y, 
            width   = width, 
            height  = height, 
            assetsJson = resolvedJson
        )
    }

}
