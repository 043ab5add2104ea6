/*
 * Drives the page lifecycle of a template WebView: it refuses every navigation the page requests,
 * and once an accepted page finishes loading it injects polyfills, volume settings and media
 * muting, then schedules scanning scripts. Each scan finds marked zone elements, converts their
 * CSS bounds to physical pixels and reports them through the window.LuminaPlayer bridge so native
 * views can be placed over them. TemplateBridge is the shared state: its settings feed the volume
 * script, its context supplies the media directory and its mainHandler carries every delayed scan.
 */
package app.render

import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class WebZoneClient(
    val state:   TemplateBridge,
) : WebViewClient() {
    /**
     * Returning true tells the WebView the host handled the request, so links and scripted
     * navigations never leave the loaded template; loads started from code with loadUrl or
     * loadDataWithBaseURL do not pass through this callback.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView, request: WebResourceRequest,
    ) = true

    /**
     * Work goes on only for a null URL, a file URL, a URL under Constants.BASE_URL or about:blank;
     * for example an http URL on another host returns early, before any script is injected or scan
     * scheduled.
     */
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)

        // Only process the main frame — onPageFinished also fires for subframe loads
        if (url != null && !url.startsWith("file://") && 
            !url.startsWith(com.jaltevia.signage.Constants.BASE_URL) &&
            url != "about:blank") {
            Log.d("WebZone", "onPageFinished ignored (subframe): $url")
            return
        }
        Log.i("WebZone", "Template loaded: $url")

        // Inject polyfills for APIs not available in older Android WebViews
        view.evaluateJavascript("(function(){if(typeof AbortSignal!=='undefined'&&!AbortSignal.timeout){AbortSignal.timeout=function(ms){var c=new AbortController();setTimeout(function(){c.abort();},ms);return c.signal;};}if(!Promise.allSettled){Promise.allSettled=function(ps){return Promise.all(ps.map(function(p){return Promise.resolve(p).then(function(v){return{status:'fulfilled',value:v};},function(e){return{status:'rejected',reason:e};});}));};}})();", null)

        // Inject WebView volume controls
        val settings = state.settings
        // With no settings the page is treated as unmuted at full volume.
        val webMuted         = settings?.isMuted ?: false
        // The elvis belongs to the else branch: muted always gives 0, otherwise a missing override
        // means 100.
        val webVolumePercent = if (webMuted) 0 else settings?.volumeOverride ?: 100
        // Converts to the 0 to 1 range HTML media uses, capping at the top: 40 gives 0.4, while
        // 150 gives 1.5 and is cut to 1.0.
        val webVolumeFloat   = (webVolumePercent / 100.0).coerceAtMost(1.0)
        // The Kotlin values are spliced into the script as literals; the window globals keep them
        // for page scripts, while media elements present right now are set directly, and when
        // muted only el.muted changes.
        val volumeJs = """
                (function() {
                    window.__luminaVolume = $webVolumeFloat;
                    window.__luminaMuted  = $webMuted;
                    document.querySelectorAll('video,audio').forEach(function(el) {
                        el.muted = $webMuted;
                        if (!$webMuted) try { el.volume = $webVolumeFloat; } catch(e) {}
                    });
                })();
            """.trimIndent()
        view.evaluateJavascript(volumeJs, null)

        // Mute and pause the WebView media inside native-playlist zones
        view.evaluateJavascript(
            """
                (function() {
                    document.querySelectorAll('[data-zone-type="native-playlist"] video,[data-zone-type="native-playlist"] audio').forEach(function(el) {
                        try { el.muted = true; el.volume = 0; el.pause(); } catch(e) {}
                    });
                })();
                """.trimIndent(), null
        )

        // Scale factors map CSS pixels to physical pixels: with physW 1920 and innerWidth 960,
        // scaleX is 2, so an element at left 100 reports x 200, and the || 1 keeps a zero
        // innerWidth from dividing by zero. The placeholder element is reported under the fixed id
        // 'equiti' and needs a non-empty data-eq-url; other overlays need both data-overlay-id and
        // data-overlay-url, and any element measuring zero width or height is skipped.
        val overlayJs = """
        (function scanNativeOverlayZones() {
            if (!window.LuminaPlayer ||
                typeof window.LuminaPlayer.onNativeOverlayZone !== 'function') return;

            var physW  = ${BusPublishTask.physicalWidth()};
            var physH  = ${BusPublishTask.physicalHeight()};
            var scaleX = physW / (window.innerWidth  || 1);
            var scaleY = physH / (window.innerHeight || 1);

            // ── 1. Equiti ticker placeholder ──────────────────────────────────
            var eqDiv = document.getElementById('lumina-eq-placeholder');
            if (eqDiv) {
                var url = eqDiv.getAttribute('data-eq-url') || '';
                if (url) {
                    var r  = eqDiv.getBoundingClientRect();
                    var x  = Math.round(r.left   * scaleX);
                    var y  = Math.round(r.top    * scaleY);
                    var w  = Math.round(r.width  * scaleX);
                    var h  = Math.round(r.height * scaleY);
                    if (w > 0 && h > 0) {
                        console.log('[overlay-scan] equiti at (' + x + ',' + y + ') ' + w + 'x' + h);
                        window.LuminaPlayer.onNativeOverlayZone('equiti', x, y, w, h, url);
                    }
                }
            }

            // ── 2. Generic weboverlay zones ───────────────────────────────────
            var overlayDivs = document.querySelectorAll('[data-overlay-id]');
            overlayDivs.forEach(function(el) {
                var zoneId = el.getAttribute('data-overlay-id') || '';
                var url    = el.getAttribute('data-overlay-url') || '';
                if (!zoneId || !url) return;
                var r = el.getBoundingClientRect();
                var x = Math.round(r.left   * scaleX);
                var y = Math.round(r.top    * scaleY);
                var w = Math.round(r.width  * scaleX);
                var h = Math.round(r.height * scaleY);
                if (w > 0 && h > 0) {
                    console.log('[overlay-scan] weboverlay ' + zoneId + ' at (' + x + ',' + y + ')');
                    window.LuminaPlayer.onNativeOverlayZone(zoneId, x, y, w, h, url);
                }
            });
        })();
    """.trimIndent()

        // ── Scan transcoded-video zones ────────────────────────
            // Finds data-zone-type="transcoded-video" divs and calls
            // onTranscodedVideoZone() so the bridge spawns a native VideoZone
            // positioned exactly on the div bounds.
            // Also hides the underlying HTML div so it doesn't show behind the
            // native SurfaceView.
            val transcodedVideoJs = ("""
        (function scanTranscodedVideoZones() {
            if (!window.LuminaPlayer ||
                typeof window.LuminaPlayer.onTranscodedVideoZone !== 'function') return;

            var zones = document.querySelectorAll('[data-zone-type="transcoded-video"]');
            if (!zones.length) return;

            var physW  = ${BusPublishTask.physicalWidth()};
            var physH  = ${BusPublishTask.physicalHeight()};
            var scaleX = physW / (window.innerWidth  || 1);
            var scaleY = physH / (window.innerHeight || 1);
            var mediaDir = '${state.context.filesDir.absolutePath}/lumina_media';

            zones.forEach(function(el) {
                var zoneId = el.getAttribute('data-zone-id') || '';
                if (!zoneId) return;

                // Construct local path from zoneId — ignore server's data-local-path
                var localPath = mediaDir + '/transcoded_' + zoneId + '.mp4';

                var r = el.getBoundingClientRect();
                var x = Math.round(r.left   * scaleX);
                var y = Math.round(r.top    * scaleY);
                var w = Math.round(r.width  * scaleX);
                var h = Math.round(r.height * scaleY);

                if (w > 0 && h > 0) {
                    console.log('Transcoded zone: ' + zoneId + ' localPath=' + localPath);
                    // Hide the underlying div — VideoZone SurfaceView renders above it
                    el.style.background = 'transparent';
                    el.style.opacity = '0';
                    window.LuminaPlayer.onTranscodedVideoZone(zoneId, x, y, w, h, localPath);
                }
            });
        })();
            """).trimIndent()

            // Each element is marked with __luminaNativeInit, so the 2000 ms run skips zones the
            // 800 ms run already handled. Hiding uses opacity and visibility, which keep the
            // element in layout, so getBoundingClientRect still returns its box afterwards. Bridge
            // errors are caught per zone, so one failing zone does not stop the rest.
            val nativePlaylistJs = """
        (function scanNativePlaylistZones() {
            if (!window.LuminaPlayer ||
                typeof window.LuminaPlayer.onNativePlaylistZone !== 'function') return;

            var zones = document.querySelectorAll('[data-zone-type="native-playlist"]');
            if (!zones.length) return;

            var physW  = ${BusPublishTask.physicalWidth()};
            var physH  = ${BusPublishTask.physicalHeight()};
            var scaleX = physW / (window.innerWidth  || 1);
            var scaleY = physH / (window.innerHeight || 1);

            zones.forEach(function(el) {
                var zoneId = el.getAttribute('data-zone-id') || '';
                if (!zoneId) return;

                // De-duplicate: scan fires twice (800ms + 2000ms)
                if (el.__luminaNativeInit) return;
                el.__luminaNativeInit = true;

                // ── 1. Suppress ALL WebView media — video, audio, AND images ─────
                el.querySelectorAll('video, audio').forEach(function(media) {
                    try {
                        media.pause();
                        media.muted  = true;
                        media.volume = 0;
                        media.src    = '';
                        media.load();
                        media.style.display = 'none';
                    } catch(e) {}
                });
                // Hide img elements — the WebView playlist renders images too,
                // not just video. Without this, img tags show through under the
                // native NativePlaylistZone overlay causing ghost content.
                el.querySelectorAll('img').forEach(function(img) {
                    try { img.style.display = 'none'; } catch(e) {}
                });
                // Make the entire zone div invisible — zero opacity + no pointer
                // events. The native Android views sit on top in the container.
                el.style.opacity    = '0';
                el.style.visibility = 'hidden';
                el.style.background = 'transparent';

                // ── 2. Get pixel bounds ───────────────────────────────────────
                var r = el.getBoundingClientRect();
                var x = Math.round(r.left   * scaleX);
                var y = Math.round(r.top    * scaleY);
                var w = Math.round(r.width  * scaleX);
                var h = Math.round(r.height * scaleY);
                if (w <= 0 || h <= 0) return;

                // ── 3. Read asset list ───────────────────────────────────────
                // Prefer data-playlist-items if the template renderer injected it.
                // Fall back to empty — Android will resolve from manifest assets
                // using the zoneId to match assetIds (playlist_<zoneId>_*).
                var assetsJson = el.getAttribute('data-playlist-items') || '[]';

                console.log('[playlist-scan] native zone ' + zoneId +
                    ' at (' + x + ',' + y + ') ' + w + 'x' + h +
                    ' assets=' + assetsJson.length);

                // ── 4. Hand off to native engine ──────────────────────────────
                try {
                    window.LuminaPlayer.onNativePlaylistZone(zoneId, x, y, w, h, assetsJson);
                } catch(e) {
                    console.warn('[playlist-scan] bridge error: ' + e);
                }
            });
        })();
    """.trimIndent()


            // Each scan runs at 800ms and again at 2000ms
            state.mainHandler.postDelayed(ScanTask(view, overlayJs, 0), 800)
            // The transcoded scan has no per-element mark, so both rounds call
            // onTranscodedVideoZone for every sized zone, with a path built from its id: zone z1
            // gives filesDir/lumina_media/transcoded_z1.mp4. Posts with equal delay run in posting
            // order, so overlays, transcoded and playlist scans run in that order.
            state.mainHandler.postDelayed(ScanTask(view, transcodedVideoJs, 1), 800)
            state.mainHandler.postDelayed(ScanTask(view, nativePlaylistJs, 2), 800)
            // The second round repeats all three scripts, so zones that had no size or no bridge
            // method at 800 ms can still be reported.
            state.mainHandler.postDelayed(ScanTask(view, overlayJs, 3), 2000)
            state.mainHandler.postDelayed(ScanTask(view, transcodedVideoJs, 4), 2000)
            state.mainHandler.postDelayed(ScanTask(view, nativePlaylistJs, 5), 2000)


            // Posted last with the same 800 ms delay, so it runs after the three first-round
            // scans.
            state.mainHandler.postDelayed(androidx.media3.common.p_2(view, 20, null), 800)
    }
}
