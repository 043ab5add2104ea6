package app.render

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.widget.FrameLayout
import app.audio.AudioSessionHolder
import app.download.AssetIndex
import app.manifest.ManifestAsset
import app.manifest.ManifestZone
import app.manifest.ZoneType
import app.zone.BaseZone
import app.zone.RssZone
import app.zone.WeatherZone
import app.zone.ZoneView
import com.jaltevia.signage.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Zone Render Engine — owns all zone renderers in the player.
 *
 * Each active zone creates the appropriate renderer (ImageZone, ZoneView, etc.)
 * and sizes/positions it within the container using zone coordinates.
 *
 * URL zones are handled separately — they reuse the host's existing WebView,
 * sized as a zone instead of full-screen.
 */
class ZoneRenderEngine(
    private val activity: MainActivity,
    private val container: FrameLayout,
    // Resolves an asset id to its manifest asset.
    private val getAsset: (String) -> ManifestAsset?,
    // Used to resolve cached file paths for playlist items.
    private val assetIndex: AssetIndex,
) {
    /**
     * Callback for native playlist zones.
     * Params: zoneId, x, y, width, height, assetsJson (JSON array string)
     */
    var playlistRenderer: ((String, Int, Int, Int, Int, String) -> Unit)? = null

    /** Host whose WebView shows URL, iframe and embed zones. */
    var webHost: TemplateBridge? = null

    var onZoneFinished by ::playlistRenderer
    var onZoneItemChanged by ::webHost

    /** The zones of the layout now applied. */
    var extras: List<ManifestZone> = emptyList()

    val zones = LinkedHashMap<String, BaseZone>()
    val handler = Handler(Looper.getMainLooper())

    @Volatile
    var attached = false

    /** Creates a zone based on type, sets its frame, and attaches it.
     *
     * Zones with readiness="experimental" still render, but a warning is
     * logged so operators can see which zones run on that code path.
     */
    fun createZone(zone: ManifestZone): BaseZone? {
        // Experimental zones render — but we leave a forensic trail.
        if (zone.readiness == "experimental") {
            Log.w("ZoneRenderEngine",
                "Zone ${zone.id} (${zone.type.typeName}) is EXPERIMENTAL — native renderer in development."
            )
        }
        // Only a non-null result is registered and attached below. PLAYLIST, URL, IFRAME, EMBED,
        // VIDEO, STOCKS and WEB_TEMPLATE always yield null, so they never enter the zones map.
        val renderer = when (zone.type) {
            ZoneType.IMAGE -> {
                // Resolve the actual asset from zone.assetId or first asset in list
                val assetId = zone.assetId ?: zone.assetIds.firstOrNull()
                val asset = if (assetId != null) getAsset(assetId) else null
                if (asset != null) {
                    ImageZone(activity, container, zone, asset)
                } else {
                    Log.w("ZoneRenderEngine", "Zone ${zone.id} image: no asset resolved")
                    null
                }
            }

            ZoneType.VIDEO -> {
                // Individual VIDEO zones not supported — use PLAYLIST for zone-based video
                Log.w("ZoneRenderEngine", "Zone ${zone.id}: VIDEO zone — use PLAYLIST type for zone-based video")
                null
            }

            ZoneType.PLAYLIST -> {
                // Native playlist zone — renders images/videos without WebView
                activatePlaylist(zone)
                null // No zone renderer object needed
            }

            ZoneType.CLOCK -> ZoneView(activity, container, zone, 0)
            ZoneType.TICKER -> ZoneView(activity, container, zone, 2)
            ZoneType.TEXT -> ZoneView(activity, container, zone, 1)
            ZoneType.NEWS -> RssZone(activity, container, zone)
            ZoneType.WEATHER -> WeatherZone(activity, container, zone)

            ZoneType.STOCKS -> {
                Log.w("ZoneRenderEngine", "Zone ${zone.id}: STOCKS zone not yet implemented")
                null
            }

            ZoneType.URL, ZoneType.IFRAME, ZoneType.EMBED -> {
                // Load the configured URL in the host WebView
                // config = { "url": "https://..." }
                val url = (zone.config["url"] as? String)?.trim() ?: zone.feedUrl ?: ""
                if (url.isNotBlank()) {
                    // Scale canvas coords to screen pixels
                    val x = (ScreenMetrics.scaleX() * zone.x).toInt()
                    val y = (ScreenMetrics.scaleY() * zone.y).toInt()
                    val w = (ScreenMetrics.scaleX() * zone.w).toInt()
                    val h = (ScreenMetrics.scaleY() * zone.h).toInt()
                    Log.d("ZoneRenderEngine", "Zone ${zone.id} (${zone.type.typeName}): loading WebZone url=$url at ($x,$y) ${w}x$h")
                    val host = webHost
                    if (host != null) {
                        val bridge = host
                        // Every URL, IFRAME and EMBED zone drives the same host WebView. A later
                        // zone of these types replaces both the page and the frame of an earlier
                        // one.
                        bridge.webView?.loadUrl(url)
                        // Position the existing WebView as a small embed, not full-screen
                        val wv = bridge.webView
                        if (wv != null) {
                            // Position in the FrameLayout comes only from the left and top
                            // margins.
                            val params = android.widget.FrameLayout.LayoutParams(w, h).apply {
                                leftMargin = x
                                topMargin = y
                            }
                            wv.layoutParams = params
                            wv.visibility = android.view.View.VISIBLE
                            Log.d("WebZone", "Embed zone positioned at ($x,$y) ${w}x$h")
                        }
                    }
                } else {
                    Log.w("ZoneRenderEngine", "Zone ${zone.id} (${zone.type.typeName}): no URL in config — skipping WebZone")
                }
                null // Handled by WebHost, not a separate zone renderer
            }

            ZoneType.WEB_TEMPLATE -> {
                Log.w("ZoneRenderEngine", "WebView fallback triggered unexpectedly for zone ${zone.id} (type='${zone.type.typeName}') — no native renderer registered. Zone will not render. Check manifest schemaVersion and zone type spelling.")
                null
            }

            // The remaining text-style zone type uses the default style
            else -> ZoneView(activity, container, zone, 1)
        }

        // A repeated zone id overwrites the earlier map entry.
        if (renderer != null) {
            zones[zone.id] = renderer
            renderer.attach()
        }
        return renderer
    }

    private fun activatePlaylist(zone: ManifestZone) {
        val assetsArray = org.json.JSONArray()

        // Index config.items by URL for per-asset duration and volume.
        // Each asset entry holds uri, mimeType, duration, volume and, when the
        // asset is cached, localPath.
        val configItems = (zone.config["items"] as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()
        // Items without a string "url" are dropped. If two items share a url, toMap keeps the last
        // one.
        val configByUri = configItems.mapNotNull { item -> (item["url"] as? String)?.let { it to item } }.toMap()

        // First try assetIds from top-level
        var cacheHits = 0
        var cacheMisses = 0
        // Ids that getAsset cannot resolve are skipped and counted as neither a hit nor a miss.
        // That is why hits plus misses in the log can be fewer than assetIds.size.
        zone.assetIds.forEach { assetId ->
            val asset = getAsset(assetId) ?: return@forEach
            val streamUrl = asset.uri

            // Resolve the cached file path now, at activation time.
            val cachedPath = assetIndex.cachedPath(assetId)
            val configItem = configByUri[streamUrl]
            // Without a config item whose url equals the asset uri, duration defaults to 10.0 and
            // volume to 100.0.
            val duration = (configItem?.get("duration") as? Number)?.toDouble() ?: 10.0
            val volume = (configItem?.get("volume") as? Number)?.toDouble() ?: 100.0
            val obj = org.json.JSONObject().apply {
                put("uri", streamUrl)
                // An asset without a mimeType is declared image/jpeg.
                put("mimeType", asset.mimeType ?: "image/jpeg")
                put("duration", duration)
                put("volume", volume)
                // localPath is added only for a non-blank cached path. A miss leaves only the
                // stream uri.
                if (!cachedPath.isNullOrBlank()) {
                    put("localPath", cachedPath)
                    cacheHits++
                } else {
                    cacheMisses++
                }
            }
            assetsArray.put(obj)
        }
        if (zone.assetIds.isNotEmpty()) {
            Log.i("ZoneRenderEngine",
                "Zone ${zone.id} buildPlaylistAssetsJson: ${zone.assetIds.size} assets → $cacheHits cache hits, $cacheMisses stream fallbacks")
        }

        // Fallback: parse config.items directly
        if (assetsArray.length() == 0) {
            // This path runs only when no assetId resolved, including when assetIds is empty.
            // Unlike the path above, a missing volume here defaults to 0.0.
            val items = (zone.config["items"] as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()
            items.forEach { item ->
                val url = item["url"] as? String ?: return@forEach
                val type = item["type"] as? String ?: "image"
                val duration = (item["duration"] as? Number)?.toDouble() ?: 10.0
                val volume = (item["volume"] as? Number)?.toDouble() ?: 0.0
                val obj = org.json.JSONObject().apply {
                    put("uri", url)
                    // Only the exact type "video" maps to video/mp4. Any other value, or none, is
                    // treated as image/jpeg.
                    put("mimeType", if (type == "video") "video/mp4" else "image/jpeg")
                    put("duration", duration)
                    put("volume", volume)
                }
                assetsArray.put(obj)
            }
        }

        // Never inject an empty playlist
        val assetsJson = if (assetsArray.length() > 0) {
            assetsArray.toString()
        } else {
            "[]"
        }
        // With nothing resolved, playlistRenderer is never invoked for this zone.
        if (assetsJson == "[]") {
            Log.w("ZoneRenderEngine", "Zone ${zone.id} playlist: no assets resolved")
            return
        }

        // Scale canvas coords to screen pixels
        val x = (ScreenMetrics.scaleX() * zone.x).toInt()
        val y = (ScreenMetrics.scaleY() * zone.y).toInt()
        val w = (ScreenMetrics.scaleX() * zone.w).toInt()
        val h = (ScreenMetrics.scaleY() * zone.h).toInt()

        Log.d("ZoneRenderEngine", "Zone ${zone.id} playlist: activating NativePlaylistZone at ($x,$y) ${w}x$h with assets")
        // If no playlistRenderer is set, the zone shows nothing, and it is not tracked in zones
        // either way.
        playlistRenderer?.invoke(zone.id, x, y, w, h, assetsJson)
    }
}

/**
 * Bridge to the template page running in a WebView.
 */
class TemplateBridge(
    private val activity: MainActivity,
    private val container: FrameLayout,
    private val scope: CoroutineScope,
) {
    val mainHandler = Handler(Looper.getMainLooper())

    /** WebView showing the template page; null until one is attached. */
    var webView: WebView? = null

    // ── Web zone state, read by WebZoneClient, fetchTemplate, RenderEngine and PlaybackEngine ──
    val handler: Handler get() = mainHandler
    val context: android.content.Context get() = activity
    /** The same WebView under the name the command router reads. */
    val zones: WebView? get() = webView
    /** Mute and volume override that the page's media takes. */
    var settings: com.jaltevia.signage.DeviceSettings? = null
    /** Id of the template shown (also called onZoneFinished). */
    var playlistRenderer: String? = null
    /** Content hash of the template shown (also called onZoneItemChanged). */
    var webHost: String? = null
    var onZoneFinished: String? by this::playlistRenderer
    var onZoneItemChanged: String? by this::webHost
    /** True while a template load is in flight. */
    @Volatile var attached = false
    /** The pending 4 h template watchdog. */
    var extras: Runnable? = null
    var reloadTask: Runnable? = null
    /** The web URL shown, and the one last loaded (cleared to force a reload). */
    var currentUrl: String? = null
    var loadedUrl: String? = null

    init {
        // The web zone's one WebView: navigation blocked and scans injected by WebZoneClient, the
        // template's scripts reach the player through the "LuminaPlayer" bridge.
        val wv = WebView(activity)
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.mediaPlaybackRequiresUserGesture = false
        wv.webViewClient = WebZoneClient(this)
        wv.addJavascriptInterface(com.jaltevia.signage.TemplateBridgeController.LuminaPlayerBridge(activity), "LuminaPlayer")
        wv.visibility = android.view.View.GONE
        container.addView(wv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        webView = wv
    }

    /** Loads [url] into the web zone and shows it; an unforced load of the URL already shown is skipped. */
    fun loadUrl(url: String, force: Boolean) {
        val wv = webView ?: return
        currentUrl = url
        if (!force && url == loadedUrl) return
        loadedUrl = url
        wv.loadUrl(url)
        wv.visibility = android.view.View.VISIBLE
    }

    /** Redraws the page after the WebView resumes. */
    fun redraw() {
        webView?.invalidate()
    }

    /** Fetches the template [templateId] (when changed) and loads it from the cache into the WebView. */
    fun fetch(templateId: String, forceReload: Boolean) {
        val wv = webView ?: return
        scope.launch { fetchTemplate(templateId, this@TemplateBridge, forceReload, wv) }
    }

    /**
     * Sets WebView volume.
     * Only injects JS if WebView exists (not null). Does NOT reload page.
     */
    fun setVolumePercent(percent: Int) = setVolume(percent)

    fun setVolume(percent: Int) {
        val wv = webView ?: return
        // Percent maps to the 0..1 scale, for example 50 gives 0.5. Values above 100 are capped at
        // 1.0.
        val volume = (percent / 100.0).coerceAtMost(1.0)
        // The page is also muted whenever the current audio session reports muted, whatever
        // percent is passed.
        val isMuted = percent <= 0 || AudioSessionHolder.current?.isMuted == true

        // While muted, element volume is left untouched and only the muted flag changes. The page
        // can also listen for the luminavolume event or define onLuminaVolumeChanged.
        wv.evaluateJavascript("""
            (function() {
                var vol = $volume; var muted = ${if (isMuted) "true" else "false"};
                window.__luminaVolume = vol; window.__luminaMuted = muted;
                try { window.dispatchEvent(new CustomEvent('luminavolume',{detail:{volume:vol,muted:muted}})); } catch(e){}
                document.querySelectorAll('video,audio').forEach(function(el){
                    el.muted=muted; if(!muted){try{el.volume=vol;}catch(e){}}
                });
                if(typeof window.onLuminaVolumeChanged==='function') window.onLuminaVolumeChanged(vol,muted);
            })();
        """.trimIndent(), null)
        Log.i("TemplateBridge", "WebView volume updated: $percent% (muted=$isMuted)")
    }

    /**
     * Hands the template id to the engine running in the page.
     */
    fun loadTemplate(templateId: String, floatMode: Boolean) {
        // The WebView is captured now. If none is attached, the template id is dropped, not
        // queued.
        val wv = webView ?: return
        fetch(templateId, false)
        // evaluateJavascript is called on the main thread, as WebView requires. JSONObject.quote
        // turns the id into an escaped JS string literal. If LuminaEngine is not defined yet, the
        // script does nothing.
        scope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                wv.evaluateJavascript(
                    "if(window.LuminaEngine&&window.LuminaEngine.loadTemplate){window.LuminaEngine.loadTemplate(${JSONObject.quote(templateId)},$floatMode);}",
                    null
                )
                Log.i("TemplateBridge", "Template $templateId passed to engine")
            }
        }
    }
}
