package storage

import android.content.Context
import android.content.SharedPreferences
import datausage2.PendingReport

/**
 * The data-usage report state: the report kept pending across restarts until the backend
 * confirms it, the last report sequence, and the baselines (uid bytes and interval end) the
 * sampler measures the next interval from. Pending state and baselines are written with commit().
 */
class DataUsageStore(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("data_usage", Context.MODE_PRIVATE)

    val lastUidUp: Long get() = prefs.getLong("last_uid_up", -1L)
    val lastUidDown: Long get() = prefs.getLong("last_uid_down", -1L)
    /** 0 until the first report is committed. */
    val lastIntervalEndMs: Long get() = prefs.getLong("last_interval_end", 0L)

    fun hasPendingReport(): Boolean = prefs.contains("pending_idem_key")

    /** Null when any of the pending keys is missing (a partial write). */
    fun readPendingReport(): PendingReport? {
        if (PENDING_KEYS.any { !prefs.contains(it) }) return null
        return PendingReport(
            idempotencyKey = prefs.getString("pending_idem_key", null) ?: return null,
            reportSeq = prefs.getInt("pending_report_seq", 0),
            intervalStartMs = prefs.getLong("pending_interval_start", 0L),
            intervalEndMs = prefs.getLong("pending_interval_end", 0L),
            uidUpBytes = prefs.getLong("pending_uid_up", 0L),
            uidDownBytes = prefs.getLong("pending_uid_down", 0L),
            networkType = prefs.getString("pending_network_type", null) ?: return null,
            snapshotJson = prefs.getString("pending_snapshot_json", null) ?: return null
        )
    }

    fun clearPendingReport() {
        prefs.edit().apply { PENDING_KEYS.forEach { remove(it) } }.commit()
    }

    fun saveLastUsage(uidUpBytes: Long, uidDownBytes: Long, intervalEndMs: Long) {
        prefs.edit()
            .putLong("last_uid_up", uidUpBytes)
            .putLong("last_uid_down", uidDownBytes)
            .putLong("last_interval_end", intervalEndMs)
            .commit()
    }

    private companion object {
        val PENDING_KEYS = listOf(
            "pending_idem_key", "pending_report_seq", "pending_interval_start", "pending_interval_end",
            "pending_uid_up", "pending_uid_down", "pending_network_type", "pending_snapshot_json"
        )
    }
}
