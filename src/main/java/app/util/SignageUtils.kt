package app.util

import android.content.Context
import android.util.Log
import java.io.File

object SignageUtils {
    /**
     * Wipes the app's local data: databases, files, cache and every preferences file. The
     * caller clears the credentials and opens pairing afterwards.
     */
    @JvmStatic
    fun factoryReset(context: Context) {
        context.databaseList().forEach { context.deleteDatabase(it) }
        context.filesDir.listFiles()?.forEach { it.deleteRecursively() }
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        File(context.applicationInfo.dataDir, "shared_prefs").listFiles()?.forEach {
            context.getSharedPreferences(it.name.removeSuffix(".xml"), Context.MODE_PRIVATE).edit().clear().commit()
        }
        Log.i("SignageUtils", "Factory reset: local data wiped")
    }
}
