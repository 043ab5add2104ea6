/*
 * Builds one playback error report as JSON and posts it to the device's telemetry error endpoint
 * with a bearer token. report() returns true only for a 2xx status. A non-2xx status or any
 * exception gives false; a non-2xx status is logged as a warning and an exception is logged as an
 * error.
 */
package com.jaltevia.signage

import android.util.Log
import com.jaltevia.signage.network.HttpClientProvider
import app.manifest.DeviceManifest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Playback error telemetry sender.
 *
 * Reports to the backend why something could not play (error type, code,
 * message and the affected asset).
 *
 * Endpoint: `POST {serverUrl}/api/device/{deviceId}/telemetry/error`
 *
 *   - Failures are logged and dropped; the result is `false`.
 *   - Versioned JSON body: `schemaVersion = 2`.
 */
class PlaybackErrorReporter(
    private val manifest: DeviceManifest?,
    private val errorType: String,
    private val errorCode: String,
    private val errorMessage: String,
    private val assetId: String?,
    private val serverUrl: String,
    private val deviceId: String,
    private val token: String,
) {

    suspend fun report(): Boolean {
        return try {
            val body = JSONObject().apply {
                put("schemaVersion", 2)
                // When the manifest is null, these three puts pass null, and JSONObject.put with a
                // null value drops the key, so the body has no manifest fields. A null assetId is
                // left out the same way.
                put("manifestVersion", manifest?.manifestVersion)
                put("publishId", manifest?.publishId)
                put("manifestHash", manifest?.hash)
                put("errorType", errorType)
                put("errorCode", errorCode)
                put("errorMessage", errorMessage)
                put("assetId", assetId)
                // Every report from this class sends a retryCount of 0.
                put("retryCount", 0)
                // An ISO-8601 UTC instant taken from the device clock when the report is built.
                put("clientTs", java.time.Instant.now().toString())
            }.toString()

            val request = Request.Builder()
                .url("$serverUrl/api/device/$deviceId/telemetry/error")
                .addHeader("Authorization", "Bearer $token")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()

            // execute() blocks this coroutine's thread, and use closes the response when the block
            // ends.
            HttpClientProvider.get(App.appContext).newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "reportPlaybackError: HTTP ${response.code}")
                } else {
                    Log.i(TAG, "reportPlaybackError: $errorType recorded ✓")
                }
                // This is the last expression of use, so it becomes the value that report()
                // returns.
                response.isSuccessful
            }
        } catch (e: Exception) {
            Log.e(TAG, "reportPlaybackError error: ${e.message}")
            false
        }
    }

    companion object {
        private const val TAG = "RemoteApi"
    }
}
