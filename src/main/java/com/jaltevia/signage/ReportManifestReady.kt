/*
 * Reports that a manifest version's assets have been checked by POSTing the publishId, checksum
 * counts and device timestamp to the version's ready endpoint. It returns true only for a
 * successful response, while HTTP errors and exceptions are logged and return false.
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

suspend fun reportManifestReady(
    baseUrl: String,
    deviceId: String,
    manifestVersion: Int,
    token: String,
    publishId: String,
    checksumsPassed: Int,
    checksumsTotal: Int
): Boolean {
    return try {
        val body = JSONObject().apply {
            put("publishId", publishId)
            // The counts are sent as given; for example, 7 of 8 sends checksumsPassed 7 and
            // checksumsTotal 8, and nothing here checks passed against total.
            put("checksumsPassed", checksumsPassed)
            put("checksumsTotal", checksumsTotal)
            put("clientTs", Instant.now().toString())
        }.toString()

        val request = Request.Builder()
            .url("$baseUrl/api/device/$deviceId/manifest/$manifestVersion/ready")
            .post(body.toRequestBody("application/json".toMediaType()))
            .addHeader("Authorization", "Bearer $token")
            .build()

        val client = HttpClientProvider.get(App.appContext)
        // execute() blocks the calling thread, and use closes the response whether the call
        // succeeded or not.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.w(TAG, "reportManifestReady: HTTP ${response.code}")
            } else {
                Log.i(TAG, "reportManifestReady: v=$manifestVersion verified ✓")
            }
            // isSuccessful covers 200 to 299, so any 2xx response returns true, not just 200.
            response.isSuccessful
        }
    } catch (e: Exception) {
        Log.e(TAG, "reportManifestReady error: ${e.message}")
        false
    }
}
