/*
 * Classifies each outgoing OkHttp call into a traffic category by its host and path. It adds the
 * request body size to that category's counter in TrafficCounters, then wraps the response body so
 * downloaded bytes are counted as they are read. Calls that match no rule pass through uncounted.
 */
package datausage2

import androidx.lifecycle.d1_2
import okhttp3.Interceptor
import okhttp3.Response

class BandwidthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url
        val host = url.host.lowercase(java.util.Locale.ROOT)
        val path = url.encodedPath

        // Branches are tried top to bottom and the first match wins, so order matters. A
        // supabase.co path under /storage/ is MEDIA even if it also contains /heartbeat, and
        // /api/devices/x/data-usage/v2 stops at HEARTBEAT. The host is compared lowercased, while
        // the encoded path is matched case-sensitively.
        val category = when {
            host.contains("supabase.co") && path.startsWith("/storage/")
                -> TrafficCategory.MEDIA
            path.contains("/heartbeat") || path.contains("/data-usage")
                -> TrafficCategory.HEARTBEAT
            path.contains("/screenshot")
                -> TrafficCategory.SCREENSHOT
            path.contains("/manifest") || path.contains("/publish-jobs") ||
                path.contains("/playlist") || path.contains("/templates/")
                -> TrafficCategory.MANIFEST
            path.contains("/ota/") || path.endsWith(".apk") ||
                path.contains("/fleet/update")
                -> TrafficCategory.OTA
            path.contains("/logs") || path.contains("/audit")
                -> TrafficCategory.LOGS
            path.contains("/command") || path.contains("/ack") ||
                path.contains("/telemetry") || path.contains("/proof-of-play") ||
                path.contains("/play-log") || path.contains("/health") ||
                path.contains("/analytics")
                -> TrafficCategory.HEARTBEAT
            path.contains("/rss-enrich") || path.contains("/rss")
                -> TrafficCategory.RSS
            path.contains("/proxy/data") || path.contains("/weather") ||
                path.contains("/stocks")
                -> TrafficCategory.WEATHER_STOCKS
            path.contains("/cert-pins") || path.contains("/auth") ||
                path.contains("/pair") || path.contains("/activate")
                -> TrafficCategory.HEARTBEAT
            else -> null
        }

        val uploadSize = try {
            // contentLength() gives -1 when the length is unknown; that value and any thrown error
            // both count as zero upload bytes.
            request.body?.contentLength()?.takeIf { it >= 0 } ?: 0L
        } catch (_: Throwable) {
            0L
        }

        // Upload bytes are added only after proceed returns, so a call that throws here is never
        // counted.
        val response = chain.proceed(request)

        if (category != null && uploadSize > 0) {
            try {
                // The counter slot is chosen by enum ordinal, and a counter failure is swallowed
                // so it cannot fail the call.
                TrafficCounters.counters[category.ordinal].addAndGet(uploadSize)
            } catch (_: Throwable) {
            }
        }

        return if (category != null && response.body != null) {
            // Downloaded bytes are reported to the category's callback as the body is read.
            val wrapped = CountingResponseBody(response.body!!, d1_2(7, category))
            response.newBuilder().body(wrapped).build()
        } else {
            response
        }
    }
}
