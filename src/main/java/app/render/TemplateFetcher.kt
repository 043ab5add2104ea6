package app.render

import android.util.Log
import android.view.View
import android.webkit.WebView
import app.cache.dao.TemplateCache
import com.jaltevia.signage.TemplateUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Refreshes the cached template on the IO dispatcher and then loads it on the main thread. The
 * load is skipped when the same content is already shown. Any exception is logged and clears
 * state.attached.
 */
internal suspend fun fetchTemplate(
    templateId:  String,
    state:       TemplateBridge,
    forceReload: Boolean,
    webView:     WebView,
) {
    try {
        val updated = withContext(Dispatchers.IO) {
            TemplateUpdater(templateId).checkAndUpdate()
        }

        val cacheDir     = TemplateCache.cacheDir
        // Dashes are dropped from the file name, so "ab-12" maps to template_ab12.html.
        val cleanId      = templateId.replace("-", "")
        val cachedFile   = File(cacheDir, "template_$cleanId.html")

        // A zero-length cache file counts as missing.
        val loadUrl = if (cachedFile.exists() && cachedFile.length() > 0) {
            "file://${cachedFile.absolutePath}"
        } else {
            // No cache yet — fall back to server URL directly
            val fallback = "${com.jaltevia.signage.Constants.BASE_URL}/api/templates/$templateId/render"
            Log.w("WebZone", "No cached template — falling back to server: $fallback")
            fallback
        }

        // Compute a content hash so we can detect changes even when the URL
        // stays the same (templates are always served from the same file path).
        // Read the cached file content and hash it.
        val html = if (loadUrl.startsWith("file://")) {
            File(loadUrl.removePrefix("file://")).readText(Charsets.UTF_8)
        } else {
            null
        }
        // The hash is the first 16 hex characters, which is 64 bits of SHA-256, taken before the
        // syntax rewrite below. For the server fallback the URL itself is the key, so a visible
        // server-loaded template is never reloaded unless forceReload is set.
        val contentHash = if (html != null) {
            java.security.MessageDigest.getInstance("SHA-256")
                .digest(html.toByteArray())
                .joinToString("") { "%02x".format(it) }
                .take(16) // 16 hex chars is plenty for change detection
        } else {
            loadUrl // HTTP URLs are unique per templateId, URL alone is sufficient
        }

        withContext(Dispatchers.Main) {
            // Skip reload ONLY if the exact same content is already loaded and visible.
            // Compare contentHash against state.webHost (which stores the hash
            // of the last loaded content, not the URL).
            if (!forceReload
                && state.playlistRenderer == templateId
                && state.webHost == contentHash
                && webView.visibility == View.VISIBLE) {
                Log.d("WebZone", "Template unchanged (hash=$contentHash) — skipping reload")
                return@withContext
            }

            // Debounce: skip duplicate in-flight loads of the same template
            if (state.attached && state.playlistRenderer == templateId && !forceReload) {
                Log.d("WebZone", "Template already loading — skipping duplicate load of $templateId")
                return@withContext
            }

            state.attached = true
            state.playlistRenderer = templateId
            // Store the content hash so future fetchTemplate calls can detect changes
            state.webHost = contentHash
            val serverBase = com.jaltevia.signage.Constants.BASE_URL.trimEnd('/')

            // Cached HTML is loaded with the server as base URL so that relative
            // asset paths resolve from the backend; otherwise the server URL is loaded.
            if (html != null) {
                // Only the in-memory copy is rewritten. The cached file and its hash keep the
                // original text.
                val originalHtml = html
                    // Rewrite `??` and `?.` syntax for older WebView JS engines
                    .replace(Regex("""(\w+)\s*\?\?\s*([^:;\n,)\]]+)"""), { androidx.room.LoadResult(10)(it) as CharSequence })
            .replace(Regex("""(\w+)\?\.(\w+)(\([^)]*\))?"""), { androidx.room.LoadResult(11)(it) as CharSequence })
                Log.i("WebZone", "Loading template from cache: $loadUrl (hash=$contentHash, updated=$updated)")
                // The trailing slash makes relative asset paths resolve under the server root.
                webView.loadDataWithBaseURL(
                    "$serverBase/",
                    originalHtml,
                    "text/html",
                    "UTF-8",
                    null,
                )
            } else {
                Log.i("WebZone", "Loading template from server: $loadUrl")
                webView.loadUrl(loadUrl)
            }

            webView.visibility = View.VISIBLE
            state.attached = false

            // Watchdog — replace any pending watchdog and schedule a new one in 4 hours
            val WATCHDOG_MS = 4 * 60 * 60 * 1000L // 4 hours
            // Removing the previous watchdog keeps only one pending per state. Each real load
            // pushes it out by 4 hours (14,400,000 ms), while skipped loads leave the existing one
            // alone.
            state.extras?.let { state.mainHandler.removeCallbacks(it) }
            val watchdog = androidx.media3.common.p_2(templateId, 24, state)
            state.extras = watchdog
            state.mainHandler.postDelayed(watchdog, WATCHDOG_MS)
            Log.d("WebZone", "Watchdog scheduled — 4h")
        }
    } catch (e: Exception) {
        // Clearing the flag here means a failed attempt never blocks the next call for the same
        // template.
        state.attached = false
        // A cancelled caller stops here instead of going on as if the load had ended.
        if (e is kotlinx.coroutines.CancellationException) throw e
        Log.e("WebZone", "Failed to load template $templateId: ${e.message}")
    }
}
