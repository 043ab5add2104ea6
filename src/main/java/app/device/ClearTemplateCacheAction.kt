/*
 * When mode is 0, clears the template cache by deleting the files in its directory and wiping its
 * preferences, then asks the store to refresh; any other mode only triggers the refresh.
 */
package app.device

import android.util.Log
import app.cache.dao.TemplateCache

class ClearTemplateCacheAction(
    val mode: Int,
    val store: CacheCommandHandler
) {

    operator fun invoke() {
        if (mode != 0) {
            return CacheCommandHandler.triggerRefresh(store)
        }

        try {
            // Only top-level entries are deleted; listFiles returns null when the directory is
            // missing, which skips the loop.
            TemplateCache.cacheDir.listFiles()?.forEach { it.delete() }
            TemplateCache.prefs.edit().clear().apply()
            Log.i("TemplateCache", "TemplateCache cleared")
            
            CacheCommandHandler.triggerRefresh(store)
        } catch (e: Exception) {
            Log.e("CacheCommandHandler", "clear_template_cache failed: ${e.message}", e)
        }
    }
}
