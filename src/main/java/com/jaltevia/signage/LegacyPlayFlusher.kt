/*
 * Holds the device credentials that PlayEventFlusher reads before every upload, and sends pending
 * play events one POST at a time when the batch endpoint answers 404. Credentials must be set
 * before sync is called, or the flusher returns without sending anything.
 */
package com.jaltevia.signage

import android.content.Context
import android.util.Log
import com.jaltevia.signage.network.HttpClientProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Holds the device credentials used for proof-of-play uploads and the
 * one-event-per-request fallback used when the batch endpoint returns 404.
 */
object LegacyPlayFlusher {
    /**
     * PlayEventFlusher takes deviceId and deviceKey from here. While this is null, no flush
     * happens.
     */
    var credentials: com.jaltevia.signage.DeviceCredentials? = null

    /** Uploads the pending play events (ProofOfPlaySyncWorker's job). */
    suspend fun sync(context: Context) = PlayEventFlusher(context).flush()

    suspend fun flushSingleEvents(
        context: Context,
        deviceId: String,
        authToken: String,
        events: List<PlayEventEntity>,
        dao: PlayEventDao
    ) {
        var sent = 0
        for (event in events) {
            try {
                val payload = JSONObject().apply {
                    event.mediaId?.let { put("mediaId", it.toInt()) }
                    put("mediaName", event.mediaName)
                    event.mediaType?.let { put("mediaType", it) }
                    event.playlistId?.let { put("playlistId", it.toInt()) }
                    put("durationMs", event.durationMs)
                    put("playedAt", event.playedAt)
                }
                val req = Request.Builder()
                    .url("${Constants.BASE_URL}/api/devices/$deviceId/proof-of-play")
                    .addHeader("Authorization", "Bearer $authToken")
                    .post(payload.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                val resp = HttpClientProvider.get(context).newCall(req).execute()
                val ok = resp.isSuccessful
                resp.close()
                // A row is deleted only after a successful response. A non-success response keeps
                // the row and moves on to the next event. Only an exception ends the loop: if the
                // third of 50 events throws, two rows are deleted and the log reads "2/50 sent".
                if (ok) { dao.delete(event.id); sent++ }
            } catch (_: Exception) {
                // Stop at the first failure
                break
            }
        }
        if (sent > 0) Log.i("ProofOfPlay", "Legacy single-event flush: $sent/${events.size} sent")
    }
}
