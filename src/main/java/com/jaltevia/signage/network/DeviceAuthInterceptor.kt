package com.jaltevia.signage.network

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds device authentication headers to every outgoing request.
 *
 * Reads credentials at request-time from [HttpClientProvider] so that
 * updated credentials are picked up without rebuilding the client.
 *
 * Headers injected:
 * - Accept: application/json
 * - x-device-id: <deviceId>            (from stored credentials)
 * - Authorization: Bearer <deviceKey> and X-Device-Token: <deviceKey>
 *   (from stored credentials, only if the request has no Authorization header)
 */
class DeviceAuthInterceptor(private val context: Context) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // Read current credentials at request-time (not construction-time)
        val deviceId = HttpClientProvider.credentials?.deviceId?.trim()?.takeIf { it.isNotEmpty() }
        // Values are trimmed, and empty ones become null, so whitespace-only credentials add no
        // headers.
        val deviceKey = HttpClientProvider.credentials?.deviceKey?.trim()?.takeIf { it.isNotEmpty() }

        val newRequest = originalRequest.newBuilder().apply {
            header("Accept", "application/json")

            if (!deviceId.isNullOrBlank()) {
                header("x-device-id", deviceId)
            }

            // Only inject our key if no Authorization header present
            val existingAuth = originalRequest.header("Authorization")
            // An Authorization header set by the caller wins. A blank one counts as absent and is
            // replaced. Both token headers are set together or not at all.
            if (existingAuth.isNullOrBlank() && !deviceKey.isNullOrBlank()) {
                header("Authorization", "Bearer $deviceKey")
                header("X-Device-Token", deviceKey)
            }
        }.build()

        // With no stored credentials, the request goes out with only the Accept header added.
        return chain.proceed(newRequest)
    }
}
