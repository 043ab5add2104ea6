/*
 * Puts playback into maintenance mode and restores that mode after a reboot. setMaintenanceMode
 * marks maintenance as enabled, stores the behavior and note in preferences, then acts on the
 * PlaybackEngine returned by webViewProvider and broadcasts within this package to show or hide
 * the overlay. reapplyOnBoot reads those keys back and replays the same call. clearMaintenanceMode
 * runs the normal behavior and only then marks maintenance disabled, because setMaintenanceMode
 * always sets the flag to true.
 */
package app.device

import android.content.Context
import android.content.Intent
import android.util.Log
import com.jaltevia.signage.DeviceSettings
import com.jaltevia.signage.PlaybackEngine
import org.json.JSONObject

class MaintenanceHandler(
    val context: Context,
    val deviceStateStore: DeviceSettings,
    val webViewProvider: () -> PlaybackEngine?
) {


    fun setMaintenanceMode(payload: JSONObject) {
        // An unknown or missing behavior falls back to screen; for example, "off" becomes screen.
        val behavior = payload.optString("behavior", "screen")
            .takeIf { it in setOf("screen", "freeze", "normal") }
            ?: "screen"
        val rawNote = payload.optString("note", "")
            .let { if (it.isBlank()) null else it }

        Log.i("MaintenanceHandler", "set_maintenance_mode (behavior=$behavior, note=${rawNote?.let { it.take(40) } ?: "null"})")

        // Persist so the state survives a reboot.
        try {
            // These are three separate edits; if any of them throws, the failure is logged and the
            // behavior is still applied below.
            deviceStateStore.prefs.edit().putBoolean(deviceStateStore.maintenanceEnabledKey, true).apply()
            deviceStateStore.prefs.edit().putString(deviceStateStore.maintenanceBehaviorKey, behavior).apply()
            deviceStateStore.prefs.edit().putString(deviceStateStore.maintenanceNoteKey, rawNote ?: "").apply()
        } catch (e: Exception) {
            Log.e("MaintenanceHandler", "persist maintenance state failed: ${e.message}")
        }

        when (behavior) {
            "normal" -> {
                try {
                    // The provider may return null, in which case the engine call is skipped but
                    // the hide broadcast still goes out.
                    webViewProvider.invoke()?.resume()
                } catch (e: Exception) {
                    Log.e("MaintenanceHandler", "resume failed: ${e.message}")
                }
                context.sendBroadcast(Intent("com.jaltevia.signage.HIDE_MAINTENANCE_OVERLAY").setPackage(context.packageName))
            }

            "freeze" -> {

                try {
                    // Freeze stops polling and pauses playback without sending any overlay
                    // broadcast.
                    webViewProvider.invoke()?.pausePolling()
                    webViewProvider.invoke()?.pause()
                } catch (e: Exception) {
                    Log.e("MaintenanceHandler", "pausePolling/pauseWebView failed: ${e.message}")
                }
            }

            "screen" -> {

                try {
                    webViewProvider.invoke()?.pause()
                } catch (e: Exception) {
                    Log.e("MaintenanceHandler", "pauseWebView failed: ${e.message}")
                }
                val intent = Intent("com.jaltevia.signage.SHOW_MAINTENANCE_OVERLAY").apply {
                    setPackage(context.packageName)
                    // A blank note is dropped, so the overlay receives no note extra at all.
                    rawNote?.let { putExtra("note", it) }
                }
                context.sendBroadcast(intent)
            }
        }
    }

    fun reapplyOnBoot() {
        val enabled = deviceStateStore.prefs.getBoolean(deviceStateStore.maintenanceEnabledKey, false)
        if (!enabled) return

        // A blank stored behavior falls back to screen.
        val behavior = deviceStateStore.prefs.getString(deviceStateStore.maintenanceBehaviorKey, "")
            .let { if (it.isNullOrBlank()) null else it }
            ?: "screen"
        val note = deviceStateStore.prefs.getString(deviceStateStore.maintenanceNoteKey, "")
            .let { if (it.isNullOrBlank()) null else it }

        Log.i("MaintenanceHandler", "reapplyOnBoot (behavior=$behavior)")

        val payload = JSONObject().apply {
            put("behavior", behavior)
            if (note != null) put("note", note)
        }
        setMaintenanceMode(payload)
    }

    /** clear_maintenance_mode: back to normal, and nothing left to reapply at the next boot. */
    fun clearMaintenanceMode() {
        setMaintenanceMode(JSONObject().put("behavior", "normal"))
        // This must come after setMaintenanceMode, which sets the flag back to true.
        deviceStateStore.prefs.edit().putBoolean(deviceStateStore.maintenanceEnabledKey, false).apply()
    }
}
