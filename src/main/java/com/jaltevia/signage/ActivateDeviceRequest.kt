/*
 * Sends a pairing code to the backend's activation endpoint as a JSON POST and turns the reply
 * into an ActivateResponse holding a device id and key. A transport error, a non-2xx status, an
 * unparsable body or a missing field all surface as exceptions for the caller to handle.
 */
package com.jaltevia.signage

import android.util.Log
import com.jaltevia.signage.network.HttpClientProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun requestActivation(pairingCode: String): ActivateResponse {
    val body = JSONObject()
        .put("pairing_code", pairingCode)
        .toString()
        .toRequestBody("application/json".toMediaType())

    val req = Request.Builder()
        .url("${Constants.BASE_URL}/api/devices/activate")
        .post(body)
        .build()

    // execute() blocks the calling thread, so this must run off the main thread; pairDevice wraps
    // it in Dispatchers.IO.
    val response = HttpClientProvider.get(App.appContext).newCall(req).execute()
    response.use {
        // The body is read before the status check so the server's error text can be logged.
        val raw = it.body?.string() ?: throw Exception("Empty activation response")
        if (!it.isSuccessful) {
            Log.w("RemoteApi", "activateDevice HTTP ${it.code}: $raw")
            throw Exception("Activation failed (${it.code})")
        }
        val obj = JSONObject(raw)
        // Support both snake_case and camelCase keys
        val deviceId = obj.optString("device_id").ifBlank { obj.optString("deviceId") }
        if (deviceId.isBlank()) throw Exception("Missing device_id in activation response")
        // Key names are tried in this order and the first non-blank one wins, so a reply with only
        // token=abc yields abc.
        val deviceKey = obj.optString("device_key").ifBlank { obj.optString("deviceKey") }
            .ifBlank { obj.optString("device_token") }
            .ifBlank { obj.optString("token") }
            .ifBlank { obj.optString("api_key") }
            .ifBlank { throw Exception("Missing device_token in activation response") }
        return ActivateResponse(deviceId, deviceKey)
    }
}
