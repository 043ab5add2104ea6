/*
 * Builds one data-usage report per call from two sources. The first is the per-category byte
 * counters, which each call reads and resets to zero. The second is the app uid's TrafficStats
 * totals, compared with the baseline in DataUsageStore. Uid bytes beyond the counted ones are
 * split by allocate over the zones passed in, by zone type, and whatever no share takes is
 * reported as ws. The store's baseline and report_seq are only read here.
 */
package datausage

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.Process
import android.os.SystemClock
import android.telephony.TelephonyManager
import app.manifest.ManifestZone
import datausage2.Allocation
import datausage2.ReportPlan
import datausage2.Snapshot
import datausage2.TrafficCategory
import datausage2.TrafficCounters
import java.util.UUID
import storage.DataUsageStore

/**
 * Samples one data-usage interval: the bytes BandwidthInterceptor counted per category since the
 * last sample, and the app uid's bytes (TrafficStats) since the stored baseline. Bytes of the uid
 * that no category counted (WebView zones, the WebSocket) are allocated to the zones of the
 * active window that load outside the shared client, or else to `ws`.
 */
class DataUsageSampler(private val context: Context, private val store: DataUsageStore) {

    fun buildReport(zones: List<ManifestZone>?): ReportPlan {
        val now = System.currentTimeMillis()
        // getAndSet(0) hands each category's bytes to exactly one report; bytes counted after this
        // read fall into the next sample.
        val up = LongArray(TrafficCategory.entries.size) { TrafficCounters.counters[it].getAndSet(0L) }
        val down = LongArray(TrafficCategory.entries.size) { TrafficCounters.downloadCounters[it].getAndSet(0L) }
        fun pair(c: TrafficCategory) = Pair(up[c.ordinal], down[c.ordinal])

        val uid = Process.myUid()
        val uidUp = TrafficStats.getUidTxBytes(uid)
        val uidDown = TrafficStats.getUidRxBytes(uid)
        // TrafficStats returns a negative value when it cannot count per uid; then the category
        // sums stand in for the totals.
        val supported = uidUp >= 0 && uidDown >= 0
        // No baseline yet, or the counters went back (a reboot): the interval runs from boot.
        val fromBoot = store.lastIntervalEndMs == 0L || (supported && (uidUp < store.lastUidUp || uidDown < store.lastUidDown))
        // now minus elapsedRealtime is the wall-clock time of boot.
        val intervalStart = if (fromBoot) now - SystemClock.elapsedRealtime() else store.lastIntervalEndMs
        // With a baseline of 1000 sent bytes, 1600 now gives 600, while 300 now is taken as a
        // reboot and gives 300. When unsupported, the rest computed below comes out 0.
        val uploadBytes = if (!supported) up.sum() else if (fromBoot) uidUp else uidUp - store.lastUidUp
        val downloadBytes = if (!supported) down.sum() else if (fromBoot) uidDown else uidDown - store.lastUidDown

        // These are bytes the uid moved that no category counted; the value is clamped at 0 when
        // the counters ran ahead of the uid delta.
        val restUp = (uploadBytes - up.sum()).coerceAtLeast(0L)
        val restDown = (downloadBytes - down.sum()).coerceAtLeast(0L)
        val alloc = allocate(zones, restUp, restDown)
        val allocated = listOf(alloc.ticker, alloc.rss, alloc.weatherStocks, alloc.embed)
        // ws takes what the zone shares leave: all of it when no zone matched, plus the remainders
        // of the integer division in allocate.
        val ws = Pair(restUp - allocated.sumOf { it.first }, restDown - allocated.sumOf { it.second })

        val snapshot = Snapshot(
            media = pair(TrafficCategory.MEDIA),
            ticker = alloc.ticker,
            rss = pair(TrafficCategory.RSS) + alloc.rss,
            weatherStocks = pair(TrafficCategory.WEATHER_STOCKS) + alloc.weatherStocks,
            embed = alloc.embed,
            heartbeat = pair(TrafficCategory.HEARTBEAT),
            ws = ws,
            screenshot = pair(TrafficCategory.SCREENSHOT),
            manifest = pair(TrafficCategory.MANIFEST),
            ota = pair(TrafficCategory.OTA),
            logs = pair(TrafficCategory.LOGS),
        )
        // A report with no bytes in either the uid totals or the snapshot is still planned but
        // marked not to submit, with reason no_traffic.
        val idle = uploadBytes == 0L && downloadBytes == 0L && snapshot.totalUpBytes == 0L && snapshot.totalValue == 0L
        return ReportPlan(
            snapshot = snapshot,
            deviceTsMs = now,
            intervalStartMs = intervalStart,
            intervalEndMs = now,
            networkType = detectNetworkType(context),
            uploadBytes = uploadBytes,
            downloadBytes = downloadBytes,
            uidUpBytes = if (supported) uidUp else 0L,
            uidDownBytes = if (supported) uidDown else 0L,
            idempotencyKey = UUID.randomUUID().toString(),
            reportSeq = store.prefs.getInt("report_seq", 0) + 1,
            shouldSubmit = !idle,
            skipReason = if (idle) "no_traffic" else null
        )
    }

    /** Splits the uncounted bytes evenly over the active zones that fetch outside the shared client. */
    private fun allocate(zones: List<ManifestZone>?, restUp: Long, restDown: Long): Allocation {
        // Zones whose type name is not in KIND_OF get no share.
        val kinds = zones.orEmpty().mapNotNull { z -> KIND_OF[z.type.name] }
        if (kinds.isEmpty()) return Allocation.EMPTY
        fun share(kind: Int): Pair<Long, Long> {
            val n = kinds.count { it == kind }
            // Each kind gets its zone count's fraction. Kinds [0, 0, 3] with restUp 100 give
            // ticker 100*2/3 = 66 and embed 33, and the 1 left over goes to ws.
            return Pair(restUp * n / kinds.size, restDown * n / kinds.size)
        }
        return Allocation(ticker = share(0), rss = share(1), weatherStocks = share(2), embed = share(3))
    }

    /**
     * Transports are tested in order, so a network reporting both Wi-Fi and cellular is labelled
     * wifi. No active network or capabilities gives unknown.
     */
    fun detectNetworkType(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return "unknown"
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "unknown"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            // Reading dataNetworkType can throw SecurityException without phone-state permission;
            // that case and any unlisted generation report mobile.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> try {
                when (context.getSystemService(TelephonyManager::class.java)?.dataNetworkType) {
                    TelephonyManager.NETWORK_TYPE_NR -> "5g"
                    TelephonyManager.NETWORK_TYPE_LTE -> "4g"
                    TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA,
                    TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A -> "3g"
                    TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT -> "2g"
                    else -> "mobile"
                }
            } catch (_: SecurityException) {
                "mobile"
            }
            else -> "unknown"
        }
    }

    /**
     * Adds two (up, down) pairs component by component.
     */
    private operator fun Pair<Long, Long>.plus(o: Pair<Long, Long>) = Pair(first + o.first, second + o.second)

    private companion object {
        /** 0 ticker, 1 rss, 2 weather/stocks, 3 embedded web content. */
        val KIND_OF = mapOf(
            "TICKER" to 0, "NEWS" to 1, "WEATHER" to 2, "STOCKS" to 2, "FINANCIAL" to 2,
            "URL" to 3, "IFRAME" to 3, "EMBED" to 3, "WEBPAGE" to 3, "WEB_TEMPLATE" to 3, "HTML" to 3
        )
    }
}
