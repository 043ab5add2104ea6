package com.jaltevia.signage

import android.util.Log
import app.cache.dao.RenderTemplateFetch
import app.cache.dao.TemplateCache
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps the locally cached HTML template for [tempId] in sync with the backend.
 *
 * Fetches the template from /api/templates/{id}/render, compares the first 16 hex
 * characters of its SHA-256 hash with the cached hash and, when it changed or the
 * local file is missing, rewrites the template's BACKEND constant and stores the result.
 */
class TemplateUpdater(
    private val tempId: String
) {

    /**
     * Returns true only when a new template was written. It returns false when the template is
     * unchanged, when the fetch yields null, or on any exception, and the cached file is then left
     * as it was.
     * A cancellation of the caller is rethrown.
     */
    suspend fun checkAndUpdate(): Boolean {
        return try {
            val url = "${Constants.BASE_URL}/api/templates/$tempId/render"
            val content = withContext(Dispatchers.IO) { RenderTemplateFetch(url) }
                ?: return false

            // Only the first 16 hex characters (8 digest bytes) are kept, since this is the form
            // stored under hash_<id> and compared below.
            val newHash = MessageDigest.getInstance("SHA-256")
                .digest(content.toByteArray())
                .joinToString("") { "%02x".format(it) }
                .take(16)

            val cachedHash = TemplateCache.prefs.getString("hash_$tempId", "")
            // A missing local file forces a rewrite even when the hash matches.
            if (newHash == cachedHash && TemplateCache.fileFor(tempId).exists()) {
                Log.d("TemplateCache", "Template $tempId is up to date (hash=$newHash)")
                return false
            }

            // Replaces every single-quoted BACKEND assignment. A double-quoted one is left as is.
            val cleanBaseUrl = Constants.BASE_URL.trimEnd('/')
            // Point the template's BACKEND constant at this app's backend
            val patchedContent = content.replace(
                Regex("""const BACKEND\s*=\s*'[^']*'"""),
                "const BACKEND='$cleanBaseUrl'"
            )

            val preparedContent = TemplateCache.prepare(patchedContent)
            // The file is written before the hash is saved. If the write throws, the old hash
            // stays, so the next check retries.
            TemplateCache.fileFor(tempId).writeText(preparedContent)
            TemplateCache.prefs.edit()
                .putString("hash_$tempId", newHash)
                .putString("current_template_id", tempId)
                .apply()

            Log.i("TemplateCache", "Template $tempId updated (old=$cachedHash new=$newHash)")
            true
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            Log.w("TemplateCache", "checkAndUpdate failed for $tempId — using cached version", e)
            false
        }
    }

    suspend fun renderTemplate() = withContext(Dispatchers.IO) {
        RenderTemplateFetch("${Constants.BASE_URL}/api/templates/$tempId/render")
    }
}
