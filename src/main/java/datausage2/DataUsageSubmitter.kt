package datausage2

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import storage.DataUsageStore
import com.jaltevia.signage.network.HttpClientProvider
import datausage.DataUsageSampler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import app.manifest.ManifestZone as Zone
import org.json.JSONObject
import com.jaltevia.signage.parseManifest
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * DataUsageSubmitter.
 *
 * Uses DataUsageSampler to produce a ReportPlan, then decides whether to
 * POST, persists pending state across process death, handles the
 * success/duplicate/flag-off/invariant/transient outcomes, and either
 * commits baselines or retains them for retry.
 */
object DataUsageSubmitter {

    internal const val TAG = "DataUsageSubmitter"

    /**
     * These are the delays between loop iterations, chosen by network type.
     */
    private const val INTERVAL_WIFI_MS = 15L * 1000L              // 15s
    private const val INTERVAL_ETHERNET_MS = 15L * 1000L          // 15s
    private const val INTERVAL_CELLULAR_MS = 2L * 60L * 1000L     // 2min
    private const val INTERVAL_LTE_MS = 2L * 60L * 1000L
    private const val INTERVAL_5G_MS = 2L * 60L * 1000L           // 2min
    private const val INTERVAL_2G_MS = 10L * 60L * 1000L          // 10min
    private const val INTERVAL_3G_MS = 10L * 60L * 1000L

    // Retry delays.
    internal const val FLAG_OFF_BACKOFF_MS = 15L * 60L * 1000L     // 15min
    internal const val TRANSIENT_ERROR_BACKOFF_MS = 1L * 60L * 1000L // 1min

    @Volatile
    var sharedJob: Job? = null

    // ═════════════════════════════════════════════════════════════════════
    //  Main coroutine loop
    // ═════════════════════════════════════════════════════════════════════

    suspend fun runCycle(context: Context) {
        val store = DataUsageStore(context)
        val sampler = DataUsageSampler(context, store)

        // (o) BOOT: with pending state present, retry IMMEDIATELY before the
        // first loop iteration, without waiting for the interval gate. This
        // handles the "phone reboots mid-flight" case.
        val initialCredentials = HttpClientProvider.credentials
        val initialDeviceId = initialCredentials?.getDeviceId()?.trim()
        // The boot retry needs both pending state and a device id. Without an id, pending state is
        // left for the main loop to handle.
        if (store.hasPendingReport() && !initialDeviceId.isNullOrBlank()) {
            val pending = store.readPendingReport()
            if (pending != null) {
                Log.i(TAG, "Boot-time pending report seq=${pending.reportSeq}, retrying immediately")
                try {
                    // Failures are logged and swallowed so the main loop still starts, but
                    // cancellation is rethrown.
                    withContext(Dispatchers.IO) { PendingReportSubmitter(pending, context, store).invoke() }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "Boot-time pending retry failed: ${e.message}")
                }
            } else {
                // readPendingReport returned null (partial/corrupt state) — clear and move on
                store.clearPendingReport()
            }
        }

        // With no Job in the context this evaluates to false, and the loop never runs.
        while (coroutineContext[Job]?.isActive == true) {
            try {
                // (c) Credentials not available — defer until the next interval
                val deviceId = HttpClientProvider.credentials?.getDeviceId()?.trim()
                // Nothing is sampled or persisted in this cycle, and any pending report is left
                // untouched.
                if (deviceId.isNullOrBlank()) {
                    Log.d(TAG, "Credentials not yet available — deferring cycle")
                } else if (store.hasPendingReport()) {
                    // (d) Pending report from prior cycle — retry instead of sampling new
                    val pending = store.readPendingReport()
                    if (pending == null) {
                        // Partial write / corruption — clear
                        Log.w(TAG, "hasPendingReport true but readPendingReport null — clearing")
                        // Dropping the unreadable report lets the next iteration sample fresh data
                        // instead of failing on the same state forever.
                        store.clearPendingReport()
                        // Fall through to normal sample on next loop iteration
                    } else {
                        Log.i(TAG, "Pending report from prior cycle seq=${pending.reportSeq}, retrying")
                        // Retrying the pending report replaces sampling, so only one report is in
                        // flight at a time.
                        withContext(Dispatchers.IO) {
                            PendingReportSubmitter(pending, context, store).invoke()
                        }
                    }
                } else {
                    // Normal cycle: sample and decide.
                    val manifest = loadActiveZones(context)
                    val plan = sampler.buildReport(manifest)

                    // A skipped plan writes no pending state and commits no baselines.
                    if (!plan.shouldSubmit) {
                        Log.d(TAG, "Skipping submit — reason=${plan.skipReason}")
                    } else {
                        withContext(Dispatchers.IO) {
                            SubmitReportCoroutine(plan, store, context).invoke()
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors are logged and the loop continues to the delay, so one failed cycle does
                // not stop reporting.
                Log.e(TAG, "Submitter cycle error: ${e.message}", e)
            }

            // Adaptive interval for the next iteration.
            val interval = try {
                // If network detection throws, the loop falls back to the 2 min cellular interval.
                intervalForNetwork(sampler.detectNetworkType(context))
            } catch (_: Exception) { INTERVAL_CELLULAR_MS }
            delay(interval)
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Bootstrap — reads file, returns active-window zones or null
    // ═════════════════════════════════════════════════════════════════════

    fun loadActiveZones(context: Context): List<Zone>? {
        return try {
            val manifestFile = File(context.filesDir, "lumina/manifests/active.json")
            // Returns null for a missing file, an unparsed manifest, no windows, empty zones, or
            // any exception.
            if (!manifestFile.exists()) return null
            val jsonText = manifestFile.readText()
            val manifest = jsonText.parseManifest()
            if (manifest == null || manifest.windows.isEmpty()) return null
            val now = java.time.Instant.now()
            // Picks the first window where start <= now < end. A window whose timestamps fail to
            // parse counts as active, and if none matches, the last window is used.
            val activeWindow = manifest.windows.firstOrNull {
                try {
                    val s = java.time.Instant.parse(it.start)
                    val e = java.time.Instant.parse(it.end)
                    !now.isBefore(s) && now.isBefore(e)
                } catch (_: Exception) { true }
            } ?: manifest.windows.last()
            activeWindow.zones.ifEmpty { null }
        } catch (e: Exception) {
            Log.w(TAG, "loadActiveZones failed: ${e.message}")
            null
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Network interval helper
    // ═════════════════════════════════════════════════════════════════════

    fun intervalForNetwork(networkType: String): Long = when (networkType.lowercase()) {
        "wifi" -> INTERVAL_WIFI_MS
        "ethernet" -> INTERVAL_ETHERNET_MS
        "5g" -> INTERVAL_5G_MS
        "4g" -> INTERVAL_LTE_MS
        "mobile" -> INTERVAL_CELLULAR_MS
        "3g" -> INTERVAL_3G_MS
        "2g" -> INTERVAL_2G_MS
        else -> INTERVAL_CELLULAR_MS  // "unknown" → default cellular interval
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Status code mapping
    // ═════════════════════════════════════════════════════════════════════

    internal fun mapHttpStatus(code: Int): SubmitResult = when (code) {
        201, 200 -> SubmitResult.SUCCESS
        // This must stay above the 400..499 range, or 409 would map to INVARIANT_ERROR.
        409 -> SubmitResult.DUPLICATE
        // Only 503 means flag-off; every other 5xx falls through to TRANSIENT_ERROR.
        503 -> SubmitResult.FLAG_OFF
        // This gives the same result as the 4xx range below.
        422 -> SubmitResult.INVARIANT_ERROR
        in 400..499 -> SubmitResult.INVARIANT_ERROR  // Other 4xx: permanent, commit to advance
        else -> SubmitResult.TRANSIENT_ERROR          // 5xx, network-class: retry
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Commit — advance baselines
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Called after a SUCCESS/DUPLICATE/FLAG_OFF/INVARIANT_ERROR outcome.
     * Advances baselines to the current readings and records reportSeq.
     */
    internal fun commitReport(plan: ReportPlan, store: DataUsageStore) {
        // The report_seq write below uses apply(), which is asynchronous, unlike the synchronous
        // commit() used for pending state.
        store.saveLastUsage(plan.uidUpBytes, plan.uidDownBytes, plan.intervalEndMs)
        store.prefs.edit().putInt("report_seq", plan.reportSeq).apply()
    }

    /**
     * first maps to "up" and second to "down"; for example, (10, 20) becomes {"up":10,"down":20}.
     */
    internal fun toJson(kv: Pair<Long, Long>): JSONObject {
        val obj = JSONObject()
        obj.put("up", kv.first)
        obj.put("down", kv.second)
        return obj
    }
}
