/*
 * Keeps device-level overrides and status values in the private "device_settings" preferences file
 * and reads them back, using defaults that mean unset. Typed getters and setters cover mute,
 * volume, brightness, orientation and log settings. Many key names are public, so other code reads
 * and writes these prefs directly, as PowerScheduleManager does with powerScheduleJsonKey.
 * getStatusSnapshot gathers most values into one map, and currentWallId lives only in memory.
 */
package com.jaltevia.signage

import android.content.Context
import android.content.SharedPreferences

/**
 * Persisted device-level command overrides and status values.
 * Stores mute, volume, brightness, font-scale, timezone and related settings
 * in SharedPreferences.
 */
class DeviceSettings(private val context: Context) {

    /**
     * The file is opened lazily on first access, so constructing the object does no I/O; every
     * accessor then shares this one instance.
     */
    val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("device_settings", Context.MODE_PRIVATE)
    }

    // Keys
    private val mutedKey = "muted"
    /**
     * These strings are the schema of data already stored on devices, so renaming one orphans its
     * saved value.
     */
    private val volumeOverrideKey = "volume_override"
    private val brightnessOverrideKey = "brightness_override"
    val fontScaleKey = "font_scale"
    val timezoneKey = "timezone"
    val dateFormatKey = "date_format"
    private val orientationKey = "orientation"
    private val lastManifestHashKey = "last_manifest_hash"
    private val consecutiveCmdFailuresKey = "consecutive_cmd_failures"
    private val lastCommandErrorKey = "last_command_error"
    val autoTimeEnabledKey = "auto_time_enabled"
    private val bootDegradedReasonKey = "boot_degraded_reason"
    private val activePublishJobIdKey = "active_publish_job_id"
    val lastProgressPctKey = "last_progress_pct"
    val lastFilesDownloadedKey = "last_files_downloaded"
    val lastFilesTotalKey = "last_files_total"
    // Cumulative byte counters for download progress.
    val lastDownloadedBytesKey = "last_downloaded_bytes"
    val lastTotalBytesKey = "last_total_bytes"
    val powerScheduleJsonKey = "power_schedule_json"
    val fallbackAssetTypeKey = "fallback_asset_type"
    val fallbackAssetUrlKey = "fallback_asset_url"
    private val orientationLockKey = "orientation_lock"
    private val orientationLockAtKey = "orientation_lock_at"
    private val orientationLockSourceKey = "orientation_lock_source"

    // Persisted log-collection settings.
    val logScopeKey = "log_scope"
    val logCustomTagsKey = "log_custom_tags"
    val logRetentionHoursKey = "log_retention_hours"
    val logStorageCapMbKey = "log_storage_cap_mb"
    val logUploadScheduleKey = "log_upload_schedule"

    // Maintenance mode settings.
    val maintenanceEnabledKey = "maintenance_enabled"
    val maintenanceBehaviorKey = "maintenance_behavior"
    val maintenanceNoteKey = "maintenance_note"

    // Registered canvas size.
    val canvasWidthKey = "canvas_width"
    val canvasHeightKey = "canvas_height"

    @Volatile
    var currentWallId: String? = null
    val isMuted: Boolean get() = prefs.getBoolean(mutedKey, false)
    /**
     * -1 is the unset sentinel and any negative stored value reads as null, so 0 stays a valid
     * override: a stored 0 returns 0, while nothing stored returns null.
     */
    val volumeOverride: Int? get() = prefs.getInt(volumeOverrideKey, -1).takeIf { it >= 0 }
    val brightnessOverride: Int? get() = prefs.getInt(brightnessOverrideKey, -1).takeIf { it >= 0 }
    val activePublishJobId: Int? get() = prefs.getInt(activePublishJobIdKey, -1).takeIf { it >= 0 }

    /** Stored by the volume, brightness, mute and unmute commands as they run (app.device.ZoneTask, AppControlRunnable). */
    fun setVolumeOverride(percent: Int) = prefs.edit().putInt(volumeOverrideKey, percent).apply()
    /**
     * Percentages are stored as given, with no clamping; a negative value later reads back as null
     * through the getter.
     */
    fun setBrightnessOverride(percent: Int) = prefs.edit().putInt(brightnessOverrideKey, percent).apply()
    fun setMuted(muted: Boolean) = prefs.edit().putBoolean(mutedKey, muted).apply()

    /** Returns the persisted log-collection settings, with defaults for unset values. */
    fun getLogConfig(): LogConfig {
        // Each unset value falls back to a default: scope "lumina", 24 retention hours, a 10 MB
        // cap and a "manual" upload schedule, while custom tags stay null; the elvis guards also
        // cover a stored null string.
        val scope = prefs.getString(logScopeKey, "lumina") ?: "lumina"
        val customTags = prefs.getString(logCustomTagsKey, null)
        val retentionHours = prefs.getInt(logRetentionHoursKey, 24)
        val storageCapMb = prefs.getInt(logStorageCapMbKey, 10)
        val uploadSchedule = prefs.getString(logUploadScheduleKey, "manual") ?: "manual"
        // The constructor arguments are positional and in a different order from the reads above,
        // so any change must keep them matching LogConfig's parameters.
        return LogConfig(retentionHours, storageCapMb, scope, customTags, uploadSchedule)
    }

    /** Stores the download progress of the publish being synced (heartbeat, MQTT progress, snapshot). */
    fun setPublishProgress(pct: Int, filesDownloaded: Int, filesTotal: Int, downloadedBytes: Long, totalBytes: Long) {
        // All five fields go through one editor and one apply(), so readers see them change
        // together rather than a new percentage next to stale file counts.
        prefs.edit().putInt(lastProgressPctKey, pct).putInt(lastFilesDownloadedKey, filesDownloaded)
            .putInt(lastFilesTotalKey, filesTotal).putLong(lastDownloadedBytesKey, downloadedBytes)
            .putLong(lastTotalBytesKey, totalBytes).apply()
    }

    /** Returns a summary map of current overrides and status values. */
    fun getStatusSnapshot(): Map<String, Any?> = mapOf(
        "isMuted" to isMuted,
        "volume" to volumeOverride,
        "brightness" to brightnessOverride,
        "fontScale" to prefs.getFloat(fontScaleKey, -1f).takeIf { it > 0f },
        "timezone" to prefs.getString(timezoneKey, "")?.takeIf { it.isNotBlank() },
        "dateFormat" to prefs.getString(dateFormatKey, "")?.takeIf { it.isNotBlank() },
        "orientation" to getOrientation(),
        "autoTimeEnabled" to prefs.getBoolean(autoTimeEnabledKey, true),
        "lastAppliedManifestHash" to prefs.getString(lastManifestHashKey, "")?.takeIf { it.isNotBlank() },
        "consecutiveCommandFailures" to prefs.getInt(consecutiveCmdFailuresKey, 0),
        "lastCommandError" to prefs.getString(lastCommandErrorKey, "")?.takeIf { it.isNotBlank() },
        "bootDegradedReason" to prefs.getString(bootDegradedReasonKey, "")?.takeIf { it.isNotBlank() },
        "activePublishJobId" to activePublishJobId,
        "lastProgressPct" to prefs.getInt(lastProgressPctKey, 0),
        "currentWallId" to currentWallId,
    )

    /**
     * Stores the lock, its source and the wall-clock time it was set; a null source removes that
     * key, because putString with null acts as remove.
     */
    fun setOrientationLock(lock: String, source: String?) {
        prefs.edit()
            .putString(orientationLockKey, lock)
            .putString(orientationLockSourceKey, source)
            .putLong(orientationLockAtKey, System.currentTimeMillis())
            .apply()
    }

    /**
     * Current orientation lock. Defaults to "auto" when unset or blank.
     */
    fun getOrientationLock(): String? = prefs.getString(orientationLockKey, "auto")?.ifBlank { "auto" }

    /** Current orientation, or null when unset. */
    fun getOrientation(): String? = prefs.getString(orientationKey, "")?.takeIf { it.isNotBlank() }
    /**
     * Passing null or a blank string both make getOrientation return null.
     */
    fun setOrientation(value: String?) {
        prefs.edit().putString(orientationKey, value).apply()
    }

    /** Property forms of the getters above, as the heartbeat answer and the layout code read them. */
    val orientationLock: String? @JvmName("orientationLockValue") get() = getOrientationLock()
    /**
     * This value is rebuilt from prefs on every read and is not cached.
     */
    val logSettings: LogConfig get() = getLogConfig()
}
