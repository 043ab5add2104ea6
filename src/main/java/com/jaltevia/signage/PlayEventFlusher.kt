package com.jaltevia.signage

import android.content.Context
import android.util.Log
import com.jaltevia.signage.cache.LuminaDatabase
import com.jaltevia.signage.network.HttpClientProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends up to 50 pending play events from the Room table in one POST to
 * /api/devices/:id/proof-of-play/batch.
 *
 * Network errors are logged, never thrown. Unsent rows stay in the table and
 * are retried on the next call.
 */
class PlayEventFlusher(private val context: Context) {

    suspend fun flush() {
        val dao = LuminaDatabase.getInstance(context).playEventDao()
        // Both values come from LegacyPlayFlusher.credentials. While it is null, flush() returns
        // before pruning, so old rows also stay until credentials are set.
        val deviceId = LegacyPlayFlusher.credentials?.deviceId ?: return
        val authToken = LegacyPlayFlusher.credentials?.deviceKey ?: return

        // Prune anything older than 7 days.
        val cutoff = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1_000L
        dao.pruneOlderThan(cutoff)

        // At most 50 rows per call; any remaining rows wait for later calls.
        val pending = dao.getPending(50)
        if (pending.isEmpty()) {
            // Nothing to send — no network call, no log.
            return
        }

        Log.i("ProofOfPlay", "Flushing ${pending.size} proof-of-play event(s) as single batch")

        val eventsArray = JSONArray()
        for (event in pending) {
            eventsArray.put(JSONObject().apply {
                // Null optional fields are left out of the JSON instead of being sent as null.
                event.mediaId?.let { put("mediaId", it.toInt()) }
                put("mediaName", event.mediaName)
                event.mediaType?.let { put("mediaType", it) }
                event.playlistId?.let { put("playlistId", it.toInt()) }
                put("durationMs", event.durationMs)
                put("playedAt", event.playedAt)
            })
        }

        val payload = JSONObject().apply { put("events", eventsArray) }

        val request = Request.Builder()
            .url("${Constants.BASE_URL}/api/devices/$deviceId/proof-of-play/batch")
            .addHeader("Authorization", "Bearer $authToken")
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()

        try {
            // Use the shared pooled client.
            val response = HttpClientProvider.get(context).newCall(request).execute()
            // The status code is read before the response is closed; closing frees the pooled
            // connection and the body is never read.
            val code = response.code
            response.close()

            if (response.isSuccessful) {
                // Only the ids in this batch are deleted, so rows inserted during the request stay
                // pending.
                dao.deleteByIds(pending.map { it.id })
                Log.i("ProofOfPlay", "Batch flush OK — ${pending.size} events sent and deleted")
            } else if (code == 404) {
                // No batch endpoint — fall back to sequential single POSTs
                Log.d("ProofOfPlay", "Batch endpoint 404 — falling back to single-event flush")
                // The fallback gets the same 50 rows and deletes each one itself as it is
                // accepted.
                LegacyPlayFlusher.flushSingleEvents(context, deviceId, authToken, pending, dao)
            } else {
                // Any other status deletes nothing, so the same rows are sent again next time.
                Log.w("ProofOfPlay", "Batch flush HTTP $code — will retry next cycle")
            }
        } catch (e: Exception) {
            Log.w("ProofOfPlay", "Batch flush network error — will retry: ${e.message}")
        }
    }

}
