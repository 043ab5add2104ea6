/*
 * Posts a JSON payload to one device's heartbeat endpoint with a bearer token and returns the
 * server's reply as a JSONObject. A non-2xx status or a missing body gives null, and so does any
 * exception, which is logged.
 */
package com.jaltevia.signage

import android.util.Log
import com.jaltevia.signage.network.HttpClientProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class HeartbeatSender(
    private val payload: JSONObject,
    private val baseUrl: String,
    private val deviceId: String,
    private val token: String,
) {
    /**
     * Blocks while the call runs, because OkHttp's execute() is synchronous even though this
     * function is a suspend function.
     */
    suspend fun sendHeartbeat(): JSONObject? {
        return try {
            // This writes into the caller's payload object, so the key is still there after the
            // call; a schemaVersion the caller already set is kept.
            if (!payload.has("schemaVersion")) {
                payload.put("schemaVersion", 2)
            }
            val body = payload.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("$baseUrl/api/devices/${deviceId}/heartbeat")
                .addHeader("Authorization", "Bearer $token")
                .post(body)
                .build()
            HttpClientProvider.get(App.appContext).newCall(request).execute().use { response ->
                val responseBody = response.body?.string()
                if (responseBody != null && response.isSuccessful) {
                    try {
                        JSONObject(responseBody)
                    } catch (_: Exception) {
                        // A 2xx reply whose body is not valid JSON still counts as success and
                        // becomes {"ok": true}.
                        JSONObject().put("ok", true)
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e("RemoteApi", "sendHeartbeat error", e)
            null
        }
    }
}
