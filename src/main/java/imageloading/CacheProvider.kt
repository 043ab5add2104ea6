package imageloading

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.StatFs
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

class CacheProvider(
    @JvmField val contextSource: androidx.recyclerview.widget.c_2,
    @JvmField val kind: Int,
) : () -> Any {
    /**
     * kind 0 builds the memory cache. Any other value builds the disk cache.
     */
    override fun invoke(): Any {
        return if (kind == 0) memoryCache()
        else diskCache()
    }

    private fun memoryCache(): Any {
        val context = contextSource.f as Context

        // Share of the app's memory class. It is 20%, or 15% on low-RAM devices.
        var fraction = 0.2
        try {
            val am = ContextCompat.getSystemService(context, ActivityManager::class.java)!!
            if (am.isLowRamDevice) fraction = 0.15
        } catch (e: Exception) { /* use default 20% */ }

        val bitmapPool = b0.i(5, false)
        var maxSize = 0
        if (fraction > 0.0) {
            // Memory class in MB, 256 when it cannot be read
            val memClassMB: Int = try {
                val am = ContextCompat.getSystemService(context, ActivityManager::class.java)!!
                val isLarge = (context.applicationInfo.flags and ApplicationInfo.FLAG_LARGE_HEAP) != 0
                if (isLarge) am.largeMemoryClass else am.memoryClass
            } catch (e: Exception) { 256 }
            // With 20% of 256 MB, maxSize is 0.2 * 268,435,456 = 53,687,091 bytes.
            maxSize = (fraction * memClassMB * 1024.0 * 1024.0).toInt()
        }

        // Only a positive maxSize builds the sized store. Otherwise b1.d_2 wraps the same bitmap
        // pool.
        val strongCache: r1.g_2 = if (maxSize > 0) {
            val store = a1.a_2()
            store.e = bitmapPool
            store.f = r1.e_2(maxSize, store)
            store
        } else {
            b1.d_2(22, bitmapPool)
        }
        return r1.c_2(strongCache, bitmapPool)
    }

    private fun diskCache(): Any {
        val context = contextSource.f as Context
        // The disk cache is shared across the process. It is built once under this lock, and later
        // calls return that same instance whatever context they pass.
        synchronized(y1.l_2.a) {
            val cached = y1.l_2.b
            if (cached != null) return cached

            val fileSystem = FileSystem.SYSTEM
            val dispatcher = Dispatchers.IO
            val cacheDir = context.cacheDir ?: throw IllegalStateException("cacheDir == null")
            cacheDir.mkdirs()
            val directory: Path? = z6.j_2.l(cacheDir).toOkioPath()
            val okioPath = directory ?: throw IllegalStateException("directory == null")

            // 2% of the volume's total size in bytes, coerced to [10 MiB, 250 MiB]
            val sizeMB: Long = try {
                val dir = okioPath.toFile()
                dir.mkdir()
                val stat = StatFs(dir.absolutePath)
                // For example, 1,000,000 blocks of 4,096 bytes at 2% gives 81,920,000 bytes, which
                // is inside the range.
                val mb = (stat.blockCountLong * 0.02 * stat.blockSizeLong).toLong()
                mb.coerceIn(10L * 1024 * 1024, 250L * 1024 * 1024)
            } catch (e: Exception) {
                // If StatFs fails, the size falls back to the 10 MiB lower bound.
                10L * 1024 * 1024
            }

            val created = l1.i(sizeMB, dispatcher, fileSystem, okioPath)
            y1.l_2.b = created
            return created
        }
    }
}
