/*
 * Handles the asynchronous result of one feed request: it turns a JSON response holding an "items"
 * array into at most maxItems titled RssItem entries and posts a render task to the zone's
 * main-thread handler. Each outcome except a missing body updates the zone's shared health fields,
 * which healthStatus() reads from another thread. HTTP errors, I/O failures, a missing "items"
 * key, parse exceptions and an empty result each add one failure. A non-empty result resets the
 * count.
 */
package app.zone

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

private const val TAG = "RssZone"

class FetchCallback(
    private val zone: RssZone,
    private val maxItems: Int,
    private val color: Int,
    private val bgColor: Int,
    private val accentColor: Int,
    private val showImages: Boolean,
) : Callback {

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including the early returns.
        response.use { resp ->
            if (!resp.isSuccessful) {
                Log.w(TAG, "RssZone HTTP ${resp.code}")
                zone.failureCount.incrementAndGet()
                zone.statusReason = "fetch_failed_http_${resp.code}"
                return
            }
            try {
                // A missing body is dropped without touching the health state.
                val body = resp.body?.string() ?: return
                val json = JSONObject(body)
                val itemsArr = json.optJSONArray("items")
                if (itemsArr == null) {
                    Log.w(TAG, "RssZone: no 'items' key in response")
                    zone.failureCount.incrementAndGet()
                    zone.statusReason = "parse_failed_no_items_key"
                    return
                }

                // Only the first maxItems slots are read, so skipped entries are not replaced:
                // with 10 items, maxItems 6 and two untitled among the first six, four remain.
                val items = (0 until minOf(itemsArr.length(), maxItems)).mapNotNull { i ->
                    val obj = itemsArr.optJSONObject(i) ?: return@mapNotNull null
                    // Entries without a title are skipped.
                    val title = obj.optString("title").trim()
                    if (title.isBlank()) return@mapNotNull null
                    // An empty or blank image string becomes null, so the item carries no image
                    // URL.
                    val rawImg = obj.optString("image").takeIf { !it.isBlank() }
                    RssItem(
                        title = title,
                        imageUrl = rawImg,
                    )
                }

                // Only a non-empty result counts as success. It resets the failure count and
                // clears the reason that healthStatus() reports.
                if (items.isNotEmpty()) {
                    zone.lastSuccessMs = System.currentTimeMillis()
                    zone.failureCount.set(0)
                    zone.statusReason = null
                    zone.itemsLoaded = items.size
                    // A fresh ArrayList goes to the render task, which runs later on the main
                    // looper's thread.
                    zone.handler.post(RssRenderTask(zone, ArrayList(items), color, bgColor, accentColor, showImages))
                } else {
                    zone.failureCount.incrementAndGet()
                    zone.statusReason = "no_renderable_items"
                }
            } catch (e: Exception) {
                Log.w(TAG, "RssZone parse failed: ${e.message}")
                zone.failureCount.incrementAndGet()
                zone.statusReason = "parse_failed:${e.javaClass.simpleName}"
            }
        }
    }

    /**
     * Network-level failures land here, including cancellation by a newer fetch or by release.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.w(TAG, "RssZone fetch failed: ${e.message}")
        zone.failureCount.incrementAndGet()
        zone.statusReason = "fetch_failed_io:${e.javaClass.simpleName}"
    }
}
