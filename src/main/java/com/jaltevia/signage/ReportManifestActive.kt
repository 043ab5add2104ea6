/*
 * Tells the backend that a manifest version is now active by POSTing its publishId and activation
 * time as JSON. It returns true only for a successful response, while HTTP errors and exceptions
 * are logged and return false.
 */
package com.jaltevia.signage

import android.util.Log
import com.jaltevia.signage.network.HttpClientProvider
import java.time.Instant
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private const val TAG = "RemoteApi"

suspend fun reportManifestActive(
    baseUrl: String,
    deviceId: String,
    manifestVersion: Int,
    token: String,
    publishId: String
): Boolean {
    return try {
        val body = JSONObject().apply {
            put("publishId", publishId)
            // Instant.toString() yields an ISO-8601 UTC timestamp taken from the device clock.
            put("activatedAt", Instant.now().toString())
        }.toString()

        val request = Request.Builder()
            .url("$baseUrl/api/device/$deviceId/manifest/$manifestVersion/active")
            .post(body.toRequestBody("application/json".toMediaType()))
            .addHeader("Authorization", "Bearer $token")
            .build()

        val client = HttpClientProvider.get(App.appContext)
        // execute() blocks the caller's thread even though the function suspends, and use closes
        // the response.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.w(TAG, "reportManifestActive: HTTP ${response.code}")
            } else {
                Log.i(TAG, "reportManifestActive: v=$manifestVersion ACTIVE ✓")
            }
            response.isSuccessful
        }
    } catch (e: Exception) {
        Log.e(TAG, "reportManifestActive error: ${e.message}")
        false
    }
}
