package app.cache.dao

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.jaltevia.signage.App
import com.jaltevia.signage.network.HttpClientProvider
import java.io.File
import okhttp3.Request

/**
 * The on-device cache of rendered HTML templates: one file per template id
 * (`template_<id without dashes>.html`, the name the web zone loads) under [cacheDir], and the
 * prefs that keep each template's content hash (`hash_<id>`) and the current template id.
 */
object TemplateCache {
    val cacheDir: File get() = File(App.appContext.filesDir, "templates").also { it.mkdirs() }

    val prefs: SharedPreferences get() = App.appContext.getSharedPreferences("template_cache", Context.MODE_PRIVATE)

    fun fileFor(id: String): File = File(cacheDir, "template_${id.replace("-", "")}.html")

    /** The HTML as it is stored; the web zone rewrites newer JS syntax only in memory at load time. */
    fun prepare(html: String): String = html
}

/** GETs a template's rendered HTML through the shared client: the body on 2xx, else null. */
fun RenderTemplateFetch(url: String): String? =
    try {
        HttpClientProvider.get(App.appContext).newCall(Request.Builder().url(url).get().build()).execute().use { r ->
            if (r.isSuccessful) r.body?.string() else { Log.w("TemplateCache", "Template fetch HTTP ${r.code}: $url"); null }
        }
    } catch (e: Exception) {
        Log.w("TemplateCache", "Template fetch failed: ${e.message}")
        null
    }
