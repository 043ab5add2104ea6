package datausage2

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import storage.DataUsageStore
import util.AppUtils
import com.jaltevia.signage.network.HttpClientProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.time.Instant
import java.util.concurrent.CancellationException

// ═════════════════════════════════════════════════════════════════════════
//  Submit path — only runs when plan.shouldSubmit is true.
// ═════════════════════════════════════════════════════════════════════════

@Suppress("unused")
class SubmitReportCoroutine(
    private val plan: ReportPlan,
    private val store: DataUsageStore,
    private val context: Context
) {
    /**
     * Runs one report end to end: builds the payload, stores it as pending, posts it, and then
     * commits or keeps state based on the result. Backoff delays run inside this call, so the
     * caller's own interval delay comes after them.
     */
    suspend operator fun invoke(): SubmitResult {
        // a. Build payload
        val credentials = HttpClientProvider.credentials
        val deviceId = credentials?.getDeviceId()?.trim()
        // Returning here happens before anything is persisted, so no pending report is written and
        // baselines stay where they were.
        if (deviceId.isNullOrBlank()) {
            // (c) Shouldn't happen — coroutine pre-checks — but defensive.
            Log.w(DataUsageSubmitter.TAG, "No deviceId in submit() — credentials vanished after pre-check?")
            return SubmitResult.TRANSIENT_ERROR
        }

        val payload = JSONObject()

        val snapshot = plan.snapshot
        val categoriesJson = JSONObject()
            .put("media", DataUsageSubmitter.toJson(snapshot.media))
            .put("ticker", DataUsageSubmitter.toJson(snapshot.ticker))
            .put("rss", DataUsageSubmitter.toJson(snapshot.rss))
            .put("weather_stocks", DataUsageSubmitter.toJson(snapshot.weatherStocks))
            .put("embed", DataUsageSubmitter.toJson(snapshot.embed))
            .put("heartbeat", DataUsageSubmitter.toJson(snapshot.heartbeat))
            .put("ws", DataUsageSubmitter.toJson(snapshot.ws))
            .put("screenshot", DataUsageSubmitter.toJson(snapshot.screenshot))
            .put("manifest", DataUsageSubmitter.toJson(snapshot.manifest))
            .put("ota", DataUsageSubmitter.toJson(snapshot.ota))
            .put("logs", DataUsageSubmitter.toJson(snapshot.logs))

        // Instant.toString gives ISO-8601 in UTC; for example, epoch millis 0 becomes
        // "1970-01-01T00:00:00Z".
        val deviceTsIso = Instant.ofEpochMilli(plan.deviceTsMs).toString()
        val intervalStartIso = Instant.ofEpochMilli(plan.intervalStartMs).toString()
        val intervalEndIso = Instant.ofEpochMilli(plan.intervalEndMs).toString()

        // Any failure reading package info falls back to "unknown" instead of aborting the report.
        val apkVersion = try {
            val ctx = AppUtils.appContext()
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "unknown"
        } catch (_: Exception) { "unknown" }

        payload.put("device_ts", deviceTsIso)
        payload.put("interval_start_ts", intervalStartIso)
        payload.put("interval_end_ts", intervalEndIso)
        payload.put("network_type", plan.networkType)
        payload.put("apk_version", apkVersion)
        payload.put("uid", JSONObject().put("upload_bytes", plan.uploadBytes).put("download_bytes", plan.downloadBytes))
        payload.put("categories", categoriesJson)

        // Serialized once, and this same string is both stored as pending_snapshot_json and sent
        // as the request body.
        val payloadJson = payload.toString()

        // b. Persist pending-report state BEFORE HTTP.
        // Sanity check: we must not be overwriting an existing pending report.
        // If we are (i.e. a previous cycle committed but didn't clear it,
        // or didn't commit), that indicates a logic bug. Log prominently.
        if (store.hasPendingReport()) {
            Log.w(DataUsageSubmitter.TAG, "submit() called with pending report already set — " +
                    "overwriting. This should be impossible; investigate if logs show this repeatedly.")
        }
        store.prefs.edit()
            .putString("pending_idem_key", plan.idempotencyKey)
            .putInt("pending_report_seq", plan.reportSeq)
            .putLong("pending_interval_start", plan.intervalStartMs)
            .putLong("pending_interval_end", plan.intervalEndMs)
            .putLong("pending_uid_up", plan.uidUpBytes)
            .putLong("pending_uid_down", plan.uidDownBytes)
            .putString("pending_network_type", plan.networkType)
            .putString("pending_snapshot_json", payloadJson)
            .commit() // synchronous write

        // c. POST
        val baseUrl = com.jaltevia.signage.Constants.BASE_URL
        val url = "$baseUrl/api/devices/$deviceId/data-usage/v2"
        val request = Request.Builder()
            .url(url)
            .header("X-Idempotency-Key", plan.idempotencyKey)
            .header("X-Report-Sequence", plan.reportSeq.toString())
            .post(payloadJson.toRequestBody("application/json".toMediaType()))
            .build()

        // Any non-cancellation exception, including I/O failures, counts as TRANSIENT_ERROR, so
        // the pending state written above is kept.
        val result: SubmitResult = try {
            HttpClientProvider.get(context).newCall(request).execute().use { response ->
                DataUsageSubmitter.mapHttpStatus(response.code)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being counted as a
            // transient error.
            throw e
        } catch (e: Exception) {
            Log.w(DataUsageSubmitter.TAG, "HTTP POST failed: ${e.message}")
            SubmitResult.TRANSIENT_ERROR
        }

        // d. Handle result
        when (result) {
            SubmitResult.SUCCESS, SubmitResult.DUPLICATE, SubmitResult.INVARIANT_ERROR -> {
                // All three => forward progress.
                // SUCCESS: server committed.
                // DUPLICATE: prior invocation committed but client lost confirmation;
                //             re-committing baselines (idempotent overwrite with same values).
                // INVARIANT_ERROR: permanent client error; we've definitively lost this
                //                   interval, accept and move on.
                DataUsageSubmitter.commitReport(plan, store)
                // Baselines are committed before pending state is cleared, so a report is never
                // dropped without its baselines advancing.
                store.clearPendingReport()
            }
            SubmitResult.FLAG_OFF -> {
                // Server disabled the feature. Commit baselines, clear pending state
                // and back off before returning.
                DataUsageSubmitter.commitReport(plan, store)
                store.clearPendingReport()
                Log.i(DataUsageSubmitter.TAG, "Server returned 503 (flag off) — backing off ${DataUsageSubmitter.FLAG_OFF_BACKOFF_MS / 1000}s")
                // The caller's loop adds its own interval after this returns, so the total wait
                // is, for example, 15 min + 15 s on wifi.
                kotlinx.coroutines.delay(DataUsageSubmitter.FLAG_OFF_BACKOFF_MS)
            }
            SubmitResult.TRANSIENT_ERROR -> {
                // Retain pending state, DO NOT commit baselines.
                // Next cycle retries this same seq.
                Log.w(DataUsageSubmitter.TAG, "Transient error — retaining pending state for retry")
                // The total wait is 1 min plus the network interval. Pending state is still set,
                // so the next loop iteration takes the retry branch instead of sampling.
                kotlinx.coroutines.delay(DataUsageSubmitter.TRANSIENT_ERROR_BACKOFF_MS)
            }
        }

        return result
    }
}
