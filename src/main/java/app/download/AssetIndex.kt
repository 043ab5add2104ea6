package app.download

import android.content.Context
import java.io.File

/**
 * Where downloaded assets are kept: one file per asset id in [directory]. Only the members that the
 * zone engine reads.
 */
class AssetIndex(context: Context) {
    val directory = File(context.filesDir, "lumina_media")

    /** The cached file of [assetId], or null while it has not been downloaded. */
    fun cachedPath(assetId: String): String? =
        File(directory, toFileName(assetId)).takeIf { it.isFile && it.length() > 0 }?.absolutePath

    companion object {
        @JvmStatic
        fun toFileName(assetId: String): String = assetId.replace(Regex("[^A-Za-z0-9._-]"), "_")
    }
}
