package app.download

import android.content.Context
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File

/**
 * The on-disk asset cache: one file per asset id under `files/lumina/assets`, named
 * [toFileName] of the id plus an extension from its MIME type. Partial downloads live in
 * [tempDir] (also called [directory]) until [register] moves them in.
 */
class AssetIndex(context: Context) {
    val assetsDir = File(context.filesDir, "lumina/assets").also { it.mkdirs() }
    @JvmField val directory = File(context.filesDir, "lumina/assets_tmp").also { it.mkdirs() }
    val tempDir: File get() = directory

    /** The stored file of [assetId], empty or not, or null. */
    fun pathOf(assetId: String): String? {
        val name = toFileName(assetId)
        return assetsDir.listFiles()?.firstOrNull { it.isFile && it.nameWithoutExtension == name }?.absolutePath
    }

    /** The path of a complete (non-empty) cached file of [assetId], or null. */
    fun lookup(assetId: String): String? = pathOf(assetId)?.takeIf { File(it).length() > 0L }
    fun cachedPath(assetId: String): String? = lookup(assetId)
    fun findCachedPath(assetId: String): String? = lookup(assetId)

    /** Moves the finished download [tmp] into the cache; returns its new path, or null. */
    @Synchronized
    fun register(assetId: String, mimeType: String?, tmp: File): String? {
        val ext = mimeType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) } ?: "bin"
        val target = File(assetsDir, "${toFileName(assetId)}.$ext")
        pathOf(assetId)?.let { File(it).delete() }
        if (tmp.renameTo(target)) return target.absolutePath
        return try { tmp.copyTo(target, overwrite = true); tmp.delete(); target.absolutePath }
        catch (e: Exception) { Log.e("AssetIndex", "Register failed for $assetId: ${e.message}"); null }
    }

    companion object {
        /** A file-safe name: characters other than letters, digits, '.', '-' and '_' become '_'. */
        @JvmStatic
        fun toFileName(assetId: String): String = assetId.replace(Regex("[^A-Za-z0-9._-]"), "_")
    }
}
