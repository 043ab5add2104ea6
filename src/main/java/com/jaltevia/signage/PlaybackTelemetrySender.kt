package com.jaltevia.signage

import android.util.Log
import com.jaltevia.signage.network.HttpClientProvider
import app.manifest.DeviceManifest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Playback telemetry sender.
 *
 * Tells the backend what the device is showing: the active window and item,
 * the renderer type and the transport health.
 *
 * Endpoint: `POST {Constants.BASE_URL}/api/device/{deviceId}/telemetry/playback`.
 *
 *   - Failures are logged and dropped; the result is `false`.
 *   - Versioned JSON body: `schemaVersion = 2` is always present.
 */
class PlaybackTelemetrySender(
    private val manifest: DeviceManifest,
    private val activeWindowId: String?,
    private val activeItemId: String?,
    private val rendererType: String,
    private val transportHealth: String,
    private val deviceId: String,
    private val token: String,
) {

    /**
     * Posts the payload and returns `true` on HTTP 2xx, `false` otherwise
     * (including network/parse exceptions).
     */
    suspend fun report(): Boolean {
        return try {
            val body = JSONObject().apply {
                put("schemaVersion", 2)
                // The manifest is non-null here, so these fields always come from it. A null field
                // value still drops its key.
                put("manifestVersion", manifest.manifestVersion)
                put("publishId", manifest.publishId)
                put("manifestHash", manifest.hash)
                put("activeWindowId", activeWindowId)
                put("activeItemId", activeItemId)
                put("rendererType", rendererType)
                put("transportHealth", transportHealth)
                // A null String passed to org.json put removes the key, so playbackStartedAt and
                // errorMessage never appear in the body.
                put("playbackStartedAt", null as String?)
                put("errorMessage", null as String?)
                // appVersion is a fixed string and is not read from the installed package.
                put("appVersion", "2.0")
                put("clientTs", java.time.Instant.now().toString())
            }.toString()

            // The host is the backend setting. Only deviceId varies in the path.
            val request = Request.Builder()
                .url("${Constants.BASE_URL}/api/device/$deviceId/telemetry/playback")
                .addHeader("Authorization", "Bearer $token")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()

            // execute() blocks the current thread. The suspend modifier does not move this off the
            // caller's dispatcher.
            HttpClientProvider.get(App.appContext).newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "reportPlaybackTelemetry: HTTP ${response.code}")
                }
                response.isSuccessful
            }
        } catch (e: Exception) {
            Log.e(TAG, "reportPlaybackTelemetry error: ${e.message}")
            false
        }
    }

    companion object {
        private const val TAG = "RemoteApi"
    }
}
