package logging

import android.content.Context
import android.util.Log
import com.jaltevia.signage.Constants
import com.jaltevia.signage.DeviceCredentials
import com.jaltevia.signage.DeviceStateStore
import com.jaltevia.signage.network.HttpClientProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uploads the device's log files (POST {BASE_URL}/api/devices/{id}/logs) through the shared
 * client. Runs on the caller's thread; true when the backend took the logs. Files that were
 * uploaded are deleted, except the one still being written.
 */
class LogUploader(
    private val context: Context,
    val logManager: LogManager,
    private val settings: DeviceStateStore,
    private val credentials: DeviceCredentials
) {
    /** [commandId]: the get_logs command this upload answers, or null for a scheduled upload. */
    fun uploadLogs(commandId: String?): Boolean {
        val deviceId = credentials.getDeviceId() ?: return false.also { Log.w(TAG, "Not paired — no log upload") }
        logManager.flush()
        val files = logManager.logFiles()
        val config = settings.getLogConfig()
        val body = JSONObject()
            .put("commandId", commandId ?: JSONObject.NULL)
            .put("scope", config.scope)
            .put("deviceTs", System.currentTimeMillis())
            .put("files", JSONArray(files.map { JSONObject().put("name", it.name).put("content", it.readText()) }))
        val request = Request.Builder()
            .url("${Constants.BASE_URL}/api/devices/$deviceId/logs")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        return try {
            HttpClientProvider.get(context).newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "Log upload failed: HTTP ${response.code}")
                    return false
                }
            }
            files.dropLast(1).forEach { it.delete() }
            Log.i(TAG, "Uploaded ${files.size} log file(s)")
            true
        } catch (e: Exception) {
            Log.w(TAG, "Log upload failed: ${e.message}")
            false
        }
    }

    private companion object {
        const val TAG = "LogUploader"
    }
}
