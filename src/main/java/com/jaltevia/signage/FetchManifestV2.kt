/*
 * Fetches the device's active manifest from the V2 endpoint and sends the last known version and
 * ETag so the server can reply 304. On 404 or 409 it falls back to the V1 fetch in fetchJson.
 * Every 200, 204 and 304 records a sync with DeviceHealthWatchdog, while other codes and
 * exceptions record a failure. Callers get a DeviceManifest only when new content arrives; null
 * means unchanged, unassigned or failed, and only the watchdog tells these apart.
 */
package com.jaltevia.signage

import android.util.Log
import com.jaltevia.signage.network.HttpClientProvider
import app.manifest.DeviceManifest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

private const val TAG = "RemoteApi"

suspend fun fetchManifestV2(
    baseUrl: String,
    deviceId: String,
    token: String,
    lastKnownVersion: Int,
    lastEtag: String
): DeviceManifest? {
    // The whole exchange is inside the try, including parsing, so any network or parse exception
    // is recorded as a watchdog failure and returned as null.
    return try {
        val request = Request.Builder()
            .url("$baseUrl/api/device/$deviceId/manifest/active")
            .get()
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-Manifest-Version", lastKnownVersion.toString())
            .addHeader("If-None-Match", lastEtag)
            .build()

        val client = HttpClientProvider.get(App.appContext)
        // execute() blocks the calling thread even though the function suspends, and use closes
        // the response on every branch, including the early return.
        client.newCall(request).execute().use { response ->
            when (response.code) {
                200 -> {
                    // A 200 with no body returns null before manifestSynced runs, so it is
                    // recorded neither as synced nor as failed.
                    val body = response.body?.string() ?: return null
                    val serverVersion = response.header("X-Manifest-Version")
                    Log.i(TAG, "fetchManifestV2: 200 server v=$serverVersion")
                    DeviceHealthWatchdog.manifestSynced()
                    // Parsing runs after manifestSynced, so a body that cannot be parsed is
                    // recorded as synced and then as failed by the catch.
                    body.parseManifest()
                }
                204 -> {
                    DeviceHealthWatchdog.manifestSynced()
                    Log.d(TAG, "fetchManifestV2: 204 no content assigned")
                    null
                }
                304 -> {
                    DeviceHealthWatchdog.manifestSynced()
                    Log.d(TAG, "fetchManifestV2: 304 unchanged v=$lastKnownVersion")
                    null
                }
                409 -> {
                    Log.w(TAG, "fetchManifestV2: 409 schema mismatch — V1 fallback")
                    // The V1 fetch gets the ETag as its manifestHash; the known version number is
                    // not passed on.
                    fetchJson(baseUrl, deviceId, token, lastEtag)
                }
                404 -> {
                    Log.w(TAG, "fetchManifestV2: 404 — V2 endpoint not available, falling back to V1")
                    fetchJson(baseUrl, deviceId, token, lastEtag)
                }
                else -> {
                    DeviceHealthWatchdog.manifestFailed()
                    Log.e(TAG, "fetchManifestV2: HTTP ${response.code}")
                    null
                }
            }
        }
    } catch (e: Exception) {
        DeviceHealthWatchdog.manifestFailed()
        Log.e(TAG, "fetchManifestV2 error: ${e.message}")
        null
    }
}

/**
 * The V1 manifest fetch (GET {baseUrl}/api/device/{id}/manifest) that V2 falls back to: the
 * parsed manifest on 200, null on 204 ({"empty":true}), 304, other codes or errors.
 */
suspend fun fetchJson(baseUrl: String, deviceId: String, token: String, manifestHash: String = ""): DeviceManifest? {
    // The cast turns FetchManifestCoroutine into the block type withContext expects, so the V1
    // request runs on Dispatchers.IO.
    @Suppress("UNCHECKED_CAST")
    val json = withContext(Dispatchers.IO, FetchManifestCoroutine(baseUrl, deviceId, token, manifestHash, null)
        as suspend CoroutineScope.() -> JSONObject?)
    if (json == null || json.optBoolean("empty", false)) return null
    return try {
        // The JSONObject is serialised back to a string, so V1 responses go through the same
        // parseManifest as V2 bodies.
        json.toString().parseManifest()
    } catch (e: Exception) {
        Log.e(TAG, "fetchManifest V1: unreadable manifest: ${e.message}")
        null
    }
}
