/*
 * Applies display and clock commands, each given as a type string plus a JSON payload: date
 * format, automatic time, screen orientation, font scale and timezone. Each branch checks its
 * value, writes the system setting through whichever permission route is available, and then
 * records the chosen value in the preferences held by deviceState. Missing permissions, bad values
 * and exceptions are logged, and the command is dropped rather than thrown. deviceState must be
 * assigned before handle is called for anything to be persisted; while it is null, system settings
 * still change but nothing is stored.
 */
package app.device

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import android.view.Surface
import com.jaltevia.signage.AdminReceiver
import com.jaltevia.signage.DeviceSettings
import java.util.TimeZone
import org.json.JSONObject

class DisplayCommandHandler(val context: Context) {

    /**
     * Every preference write goes through a null-checked call on this, so a null value skips
     * persistence without an error.
     */
    var deviceState: DeviceSettings? = null

    fun handle(type: String, payload: JSONObject) {
        when (type) {

            // ── set_date_format ───────────────────────────────
            // Payload: { value: "DD/MM/YYYY" }
            // No WRITE_SETTINGS required — pure in-app preference.
            "set_date_format" -> {
                // A missing value cannot pass the whitelist below.
                val format = payload.optString("value").trim()
                val valid  = setOf("DD/MM/YYYY", "MM/DD/YYYY", "YYYY-MM-DD")

                // Matching is exact and case-sensitive, so input such as dd/mm/yyyy is rejected.
                if (format !in valid) {
                    Log.w("DisplayHandler", "set_date_format: invalid format '$format'. Valid: $valid")
                    return
                }

                // The !! is reached only after the safe call has found deviceState non-null.
                deviceState?.prefs?.edit()?.putString(deviceState!!.dateFormatKey, format)?.apply()
                Log.i("DisplayHandler", "Date format set to $format")
            }

            // ── set_auto_time ─────────────────────────────────
            // Payload: { value: true | false }
            // Uses WRITE_SECURE_SETTINGS if granted, otherwise Device Owner path.
            "set_auto_time" -> {
                // An absent value means enable; a present value that cannot be read as a boolean
                // disables.
                val enable = if (payload.has("value")) payload.optBoolean("value") else true

                try {
                    val granted = context.checkSelfPermission(
                        "android.permission.WRITE_SECURE_SETTINGS"
                    ) == PackageManager.PERMISSION_GRANTED

                    // The direct settings write is tried first and returns early, so the Device
                    // Owner route runs only when the permission is missing.
                    if (granted) {
                        Settings.Global.putInt(
                            context.contentResolver,
                            Settings.Global.AUTO_TIME,
                            if (enable) 1 else 0
                        )
                        deviceState?.prefs
                            ?.edit()
                            ?.putBoolean(deviceState!!.autoTimeEnabledKey, enable)
                            ?.apply()
                        Log.i("DisplayHandler", "Auto time sync set to $enable (WRITE_SECURE_SETTINGS path)")
                        return
                    }

                    // Device Owner path fallback
                    val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    val admin = ComponentName(context, AdminReceiver::class.java)

                    // setGlobalSetting needs the app to be device owner; if neither route is open,
                    // the change is skipped and the log shows how to grant the permission.
                    if (dpm.isDeviceOwnerApp(context.packageName)) {
                        dpm.setGlobalSetting(
                            admin,
                            Settings.Global.AUTO_TIME,
                            if (enable) "1" else "0"
                        )
                        deviceState?.prefs
                            ?.edit()
                            ?.putBoolean(deviceState!!.autoTimeEnabledKey, enable)
                            ?.apply()
                        Log.i("DisplayHandler", "Auto time sync set to $enable (Device Owner path)")
                    } else {
                        Log.w(
                            "DisplayHandler",
                            "set_auto_time: WRITE_SECURE_SETTINGS not granted and not Device Owner " +
                                    "— skipping. Grant with: adb shell pm grant ${context.packageName} " +
                                    "android.permission.WRITE_SECURE_SETTINGS"
                        )
                    }
                } catch (e: Exception) {
                    Log.e("DisplayHandler", "Auto time sync failed", e)
                }
            }

            // ── set_orientation ───────────────────────────────
            // Payload: { value: "portrait" | "landscape" | "auto" }
            // Requires WRITE_SETTINGS.
            "set_orientation" -> {
                // Lower-casing lets Portrait or PORTRAIT match.
                val orientation = payload.optString("value").trim().lowercase()
                try {
                    // Returning here leaves handle without touching preferences.
                    if (!Settings.System.canWrite(context)) {
                        Log.w("DisplayHandler", "set_orientation: WRITE_SETTINGS not granted")
                        return
                    }
                    when (orientation) {
                        "portrait" -> {
                            // Auto-rotation is switched off first so that the fixed USER_ROTATION
                            // value takes effect.
                            Settings.System.putInt(
                                context.contentResolver,
                                Settings.System.ACCELEROMETER_ROTATION, 0
                            )
                            // Portrait is set as a 90-degree display rotation, and landscape as
                            // ROTATION_0.
                            Settings.System.putInt(
                                context.contentResolver,
                                Settings.System.USER_ROTATION,
                                Surface.ROTATION_90
                            )
                            deviceState?.setOrientation("portrait")
                            Log.i("DisplayHandler", "Orientation set to $orientation")
                        }
                        "landscape" -> {
                            Settings.System.putInt(
                                context.contentResolver,
                                Settings.System.ACCELEROMETER_ROTATION, 0
                            )
                            Settings.System.putInt(
                                context.contentResolver,
                                Settings.System.USER_ROTATION,
                                Surface.ROTATION_0
                            )
                            deviceState?.setOrientation("landscape")
                            Log.i("DisplayHandler", "Orientation set to $orientation")
                        }
                        "auto" -> {
                            // Only auto-rotation is switched back on; the last USER_ROTATION stays
                            // stored but is ignored while auto-rotation is on.
                            Settings.System.putInt(
                                context.contentResolver,
                                Settings.System.ACCELEROMETER_ROTATION, 1
                            )
                            deviceState?.setOrientation("auto")
                            Log.i("DisplayHandler", "Orientation set to $orientation")
                        }
                        else -> Log.w("DisplayHandler", "set_orientation: unknown value '$orientation'")
                    }
                } catch (e: Exception) {
                    Log.e("DisplayHandler", "Orientation set failed", e)
                }
            }

            // ── set_font_scale ────────────────────────────────
            // Payload: { value: 1.0 }  clamped to [0.85, 1.3]
            // Requires WRITE_SETTINGS.
            "set_font_scale" -> {
                // The -1 fallback marks a missing or non-numeric value, and any negative input is
                // rejected the same way.
                val raw = payload.optDouble("value", -1.0)
                if (raw < 0) {
                    Log.w("DisplayHandler", "set_font_scale: missing value")
                    return
                }
                // Example: 2.0 becomes 1.3 and 0.5 becomes 0.85; 0 passes the check above and is
                // also raised to 0.85.
                val scale = raw.toFloat().coerceIn(0.85f, 1.3f)
                try {
                    if (Settings.System.canWrite(context)) {
                        Settings.System.putFloat(
                            context.contentResolver,
                            Settings.System.FONT_SCALE,
                            scale
                        )
                        // The clamped value is stored, not the raw one.
                        deviceState?.prefs?.edit()?.putFloat(deviceState!!.fontScaleKey, scale)?.apply()
                        Log.i("DisplayHandler", "Font scale set to $scale")
                    } else {
                        Log.w("DisplayHandler", "set_font_scale: WRITE_SETTINGS not granted")
                    }
                } catch (e: Exception) {
                    Log.e("DisplayHandler", "Font scale failed", e)
                }
            }

            // ── set_timezone ──────────────────────────────────
            // Payload: { value: "Asia/Riyadh" }
            // Requires Device Owner; skipped with a warning otherwise.
            "set_timezone" -> {
                val zoneId = payload.optString("value").trim()
                if (zoneId.isBlank()) {
                    Log.w("DisplayHandler", "set_timezone: missing value")
                    return
                }
                // Checking against the zone IDs the runtime knows rejects a typo before any system
                // call; matching is case-sensitive.
                if (zoneId !in TimeZone.getAvailableIDs()) {
                    Log.w("DisplayHandler", "set_timezone: unrecognised timezone '$zoneId'")
                    return
                }
                try {
                    val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    val admin = ComponentName(context, AdminReceiver::class.java)
                    // Unlike set_auto_time, this branch has no WRITE_SECURE_SETTINGS route; only a
                    // device owner can change the zone.
                    if (dpm.isDeviceOwnerApp(context.packageName)) {
                        dpm.setTimeZone(admin, zoneId)
                        deviceState?.prefs?.edit()?.putString(deviceState!!.timezoneKey, zoneId)?.apply()
                        Log.i("DisplayHandler", "Timezone set to $zoneId")
                    } else {
                        Log.w(
                            "DisplayHandler",
                            "set_timezone: Device Owner required — skipping. " +
                                    "Run: adb shell dpm set-device-owner com.jaltevia.signage/.AdminReceiver"
                        )
                    }
                } catch (e: Exception) {
                    Log.e("DisplayHandler", "Timezone set failed", e)
                }
            }

            else -> Log.w("DisplayHandler", "DisplayHandler received unknown type: $type")
        }
    }
}
