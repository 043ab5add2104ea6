/*
 * Handles events from PlaybackEngine, selected by kind: progress and window changes are only
 * logged, and any other kind queues a manifest for applying. The heartbeat branch compares the
 * server's orientation lock, canvas size and log settings with DeviceStateStore and writes only
 * the values that differ. Orientation changes, layout refreshes and manifest application are
 * posted to engine.handler instead of running on the calling thread.
 */
package com.jaltevia.signage

import android.util.Log
import app.manifest.DeviceManifest
import app.manifest.ManifestWindow
import org.json.JSONObject

private const val TAG = "PlaybackEngineV2"

/**
 * Callbacks handed out by [PlaybackEngine]; [kind] selects the event handled:
 * 0 publish progress, 1 window change, 2 heartbeat response, otherwise a new manifest.
 */
class PlaybackCallback(
    val engine: PlaybackEngine,
    val kind: Int,
) : (Any?) -> Unit {

    /**
     * Each branch casts o to the type its kind expects, so an argument of the wrong type throws
     * ClassCastException.
     */
    override fun invoke(o: Any?) {
        when (kind) {
            0 -> {
                val progress = o as Int
                Log.d(TAG, "Publish progress: $progress%")
            }
            1 -> {
                val window = o as ManifestWindow
                Log.i(TAG, "Window changed → ${window.id}")
            }
            2 -> {
                val resp = o as JSONObject
                val commands = resp.optJSONArray("commands")
                if (commands != null && commands.length() > 0) {
                    Log.d(TAG, "Heartbeat: ${commands.length()} inline commands")
                }

                // Unknown or blank locks fall back to "auto".
                var lock = resp.optString("orientationLock", "auto")
                if (lock.isBlank()) {
                    lock = "auto"
                }
                // The check is case-sensitive, so a value such as "Portrait" becomes "auto".
                if (lock !in listOf("landscape", "portrait", "auto")) {
                    lock = "auto"
                }
                val store = engine.deviceStateStore
                val handler = engine.handler
                // A stored null counts as "auto", so a server "auto" against an empty store
                // triggers no write and no orientation task.
                val currentLock = store.orientationLock ?: "auto"
                if (lock != currentLock) {
                    Log.i(TAG, "OrientationLock changed: $currentLock → $lock")
                    // The store gets the new lock before OrientationTask is posted, so the lock is
                    // already saved when the task runs.
                    store.setOrientationLock(lock, "heartbeat")
                    handler.post(OrientationTask(engine, lock, 0))
                }

                // A missing, zero or negative size falls back to 1920x1080, which matches the
                // stored defaults, so an absent field against an empty store causes no write.
                val canvasWidth = resp.optInt("canvasWidth", 1920).takeIf { it > 0 } ?: 1920
                val canvasHeight = resp.optInt("canvasHeight", 1080).takeIf { it > 0 } ?: 1080
                val storedWidth = store.prefs.getInt(store.canvasWidthKey, 1920)
                val storedHeight = store.prefs.getInt(store.canvasHeightKey, 1080)
                if (canvasWidth != storedWidth || canvasHeight != storedHeight) {
                    Log.i(TAG, "Canvas dims changed: ${storedWidth}x${storedHeight} → ${canvasWidth}x${canvasHeight}")
                    store.prefs.edit().putInt(store.canvasWidthKey, canvasWidth).apply()
                    store.prefs.edit().putInt(store.canvasHeightKey, canvasHeight).apply()
                }
                // A layout refresh is posted on every heartbeat, whether or not the lock or canvas
                // changed.
                handler.post(PlaybackTask(engine, 0))

                val logSettings = resp.optJSONObject("logSettings")
                if (logSettings != null) {
                    var scope = logSettings.optString("scope", "lumina")
                    if (scope.isBlank()) {
                        scope = "lumina"
                    }
                    // Without a default, org.json's optString returns "" for a missing key, and
                    // the blank check below turns that into null.
                    var customTags: String? = logSettings.optString("customTags")
                    if (customTags.isNullOrBlank()) {
                        customTags = null
                    }
                    // Values below 1 are raised to 1; for example, a retentionHours of 0 or -5 is
                    // stored as 1, and storageCapMb works the same way.
                    val retentionHours = logSettings.optInt("retentionHours", 24).coerceAtLeast(1)
                    val storageCapMb = logSettings.optInt("storageCapMb", 10).coerceAtLeast(1)
                    var uploadSchedule = logSettings.optString("uploadSchedule", "manual")
                    if (uploadSchedule.isBlank()) {
                        uploadSchedule = "manual"
                    }
                    // Prefs are rewritten only when the built LogSettings is not equal to
                    // store.logSettings, and then all five keys go into one edit.
                    if (LogSettings(retentionHours, storageCapMb, scope, customTags, uploadSchedule) != store.logSettings) {
                        Log.i(TAG, "PR-009: logSettings updated: scope=$scope retention=${retentionHours}h cap=${storageCapMb}MB")
                        store.prefs.edit()
                            .putString(store.logScopeKey, scope)
                            .putString(store.logCustomTagsKey, customTags)
                            .putInt(store.logRetentionHoursKey, retentionHours)
                            .putInt(store.logStorageCapMbKey, storageCapMb)
                            .putString(store.logUploadScheduleKey, uploadSchedule)
                            .apply()
                    }
                }
            }
            else -> {
                val manifest = o as DeviceManifest
                // The manifest is applied through a task posted to the engine handler, not on the
                // thread that delivered it.
                engine.handler.post(ManifestApplyTask(engine, manifest, 0))
            }
        }
    }
}
