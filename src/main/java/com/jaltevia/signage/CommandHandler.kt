/*
 * Construction fixes kind, so one instance handles only one payload type. invoke casts the untyped
 * payload to that type, then either builds an EmergencyOverride and posts its activation to the
 * main looper, or passes a lock string to the service's playback engine along with a source tag.
 */
package com.jaltevia.signage

import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject

// Kind 0 handles an emergency activation payload; any other kind handles an
// orientation lock pushed over the socket.
class CommandHandler(
    val service: DeviceCommandService,
    val kind: Int
) : Function1<Any?, Unit> {
    override fun invoke(obj: Any?) {
        when (kind) {
            0 -> {
                val json = obj as JSONObject
                try {
                    // Absent fields fall back to the defaults given here, and a missing id becomes
                    // 0. Text fields are trimmed, and a blank activatedAt becomes null.
                    val override = EmergencyOverride(
                        id            = json.optInt("id"),
                        title         = json.optString("title",   "Emergency").trim(),
                        message       = json.optString("message", "").trim(),
                        priority      = json.optInt("priority",  2),
                        bgColor       = json.optString("bgColor",   "#dc2626").trim(),
                        textColor     = json.optString("textColor", "#ffffff").trim(),
                        activatedAt   = json.optString("activatedAt").ifBlank { null },
                        enableSiren   = json.optBoolean("enableSiren", false)
                    )
                    // Post to main thread
                    Handler(Looper.getMainLooper()).post {
                        // Activated on the main thread, after invoke has returned.
                        EmergencyManager.activate(override)
                    }
                } catch (e: Exception) {
                    // A parse failure is only logged: nothing is activated and the exception does
                    // not leave invoke.
                    Log.e("DeviceCommandService", "Transport emergency_activated parse error: ${e.message}")
                }
            }
            else -> {
                val lock = obj as String
                Log.i("DeviceCommandService", "PR-008 [ws_push]: orientation lock received: $lock")
                // The literal "ws_push" tells the engine where this lock came from.
                service.playbackEngineV2.applyOrientationFromBackend(lock, "ws_push")
            }
        }
    }
}
