package app.render

import android.net.Uri
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Background-music tracks kept on disk, one file per track URL, in the app's temporary folder
 * (Android points java.io.tmpdir at the cache directory). A track that is not on disk plays from its
 * URL.
 */
class TrackCache {
    private val dir = File(System.getProperty("java.io.tmpdir"), "music_tracks")
    private val client = OkHttpClient()

    private fun fileFor(url: String) = File(dir, "track_" + Integer.toHexString(url.hashCode()))

    /** Downloads [url] unless it is already cached; a failure leaves the track to stream. */
    suspend fun load(url: String, name: String) = withContext(Dispatchers.IO) {
        val file = fileFor(url)
        if (file.length() > 0 || !url.startsWith("http")) return@withContext
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                val body = resp.body
                if (!resp.isSuccessful || body == null) {
                    Log.w("MusicZone", "Track $name: HTTP ${resp.code}, streaming instead")
                    return@withContext
                }
                dir.mkdirs()
                val tmp = File(dir, file.name + ".tmp")
                tmp.outputStream().use { body.byteStream().copyTo(it) }
                tmp.renameTo(file)
                Log.i("MusicZone", "Track $name cached (${file.length()} bytes)")
            }
        } catch (e: Exception) {
            Log.w("MusicZone", "Track $name download failed: ${e.message}, streaming instead")
        }
    }

    /** The cached file's URI for [url], else [fallback]. */
    fun resolveUri(url: String, fallback: String): Uri {
        val file = fileFor(url)
        return if (file.length() > 0) Uri.fromFile(file) else Uri.parse(fallback)
    }
}
