package stub

import android.app.DownloadManager
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.net.URL
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

/**
 * Stand-in for the device's download manager, which Robolectric only records: each enqueued
 * request's URL is fetched on a thread of its own into the request's file destination, its row's
 * status set to successful or failed, and ACTION_DOWNLOAD_COMPLETE with the download id broadcast
 * to the app, as the system's DownloadManager does. Registered as a shadow by the start's host.
 */
@Implements(DownloadManager::class)
class DownloadManagerStub : ShadowDownloadManager() {
    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long {
        val id = super.enqueue(request)
        val row = Shadow.extract<ShadowRequest>(request)
        row.status = DownloadManager.STATUS_RUNNING
        Thread({
            row.status = try {
                val file = File(row.destination.path!!)
                val bytes = URL(row.uri.toString()).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                row.totalSize = bytes
                row.bytesSoFar = bytes
                DownloadManager.STATUS_SUCCESSFUL
            } catch (e: Exception) {
                Log.w("DownloadManager", "download $id failed: $e")
                DownloadManager.STATUS_FAILED
            }
            val app = RuntimeEnvironment.getApplication()
            Handler(Looper.getMainLooper()).post {
                app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(app.packageName).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            }
        }, "download-$id").start()
        return id
    }
}
