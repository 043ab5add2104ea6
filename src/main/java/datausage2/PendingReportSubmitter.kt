/*
 * Retries one stored PendingReport by POSTing its JSON snapshot to the device's data-usage v2
 * endpoint, tagged with its idempotency key and sequence. The HTTP status is mapped to a
 * SubmitResult. Success, duplicate and 422 rejection commit the report as the new baseline and
 * clear it. A missing device id, flag-off or transient failure leaves it pending for a later call.
 */
package datausage2

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import logging.LogFormat
import com.jaltevia.signage.network.HttpClientProvider
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import storage.DataUsageStore

class PendingReportSubmitter(
    private val report: PendingReport,
    private val context: Context,
    private val store: DataUsageStore
) {
    suspend operator fun invoke() {
        val prefs = store.prefs as SharedPreferences
        val seq = report.reportSeq
        val deviceId = HttpClientProvider.credentials?.deviceId?.trim()
        if (deviceId.isNullOrBlank()) {
            Log.w("DataUsageSubmitter", "resubmit: no deviceId, leaving pending for later retry")
            return
        }
        val url = "${com.jaltevia.signage.Constants.BASE_URL}/api/devices/$deviceId/data-usage/v2"
        val request = Request.Builder()
            .url(url)
            .header("X-Idempotency-Key", report.idempotencyKey)
            .header("X-Report-Sequence", seq.toString())
            .post(report.snapshotJson.toRequestBody("application/json".toMediaType()))
            .build()
        val result = try {
            // use closes the response once its status code is mapped; the body is never read.
            HttpClientProvider.get(context).newCall(request).execute().use { response ->
                DataUsageSubmitter.mapHttpStatus(response.code)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being treated as a
            // transient retry.
            throw e
        } catch (e: Exception) {
            LogFormat.log("Resubmit HTTP failed: ", e.message, "DataUsageSubmitter")
            SubmitResult.TRANSIENT_ERROR
        }
        when (result) {
            // DUPLICATE means the server already holds this idempotency key, so it is committed
            // just like a success.
            SubmitResult.SUCCESS, SubmitResult.DUPLICATE -> {
                commitReport(prefs, seq)
                Log.i("DataUsageSubmitter", "Pending report seq=$seq confirmed on server")
            }
            SubmitResult.INVARIANT_ERROR -> {
                commitReport(prefs, seq)
                Log.e("DataUsageSubmitter", "Pending report rejected with 422 — advancing baseline to avoid loop")
            }
            SubmitResult.FLAG_OFF -> {
                Log.i("DataUsageSubmitter", "Pending report deferred — backend flag off")
            }
            SubmitResult.TRANSIENT_ERROR -> {
                Log.i("DataUsageSubmitter", "Pending report retry deferred to next cycle")
            }
        }
    }

    private fun commitReport(prefs: SharedPreferences, seq: Int) {
        // Saves the report's byte totals and interval end as the baseline, records its sequence
        // under report_seq, then drops the pending copy.
        store.saveLastUsage(report.uidUpBytes, report.uidDownBytes, report.intervalEndMs)
        prefs.edit().putInt("report_seq", seq).apply()
        store.clearPendingReport()
    }
}
