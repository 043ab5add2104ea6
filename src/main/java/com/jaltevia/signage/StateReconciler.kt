/*
 * Compares the device's live audio state with desiredState, pushes it back when it drifts, and
 * records each correction through DeviceHealthWatchdog; the object also serves as a view-drawing
 * screen capture strategy. reconcile reads desiredState on every call, so while it is null every
 * audit is skipped. Volume and mute are corrected directly through AudioManager, each in its own
 * try so one failure does not stop the other, while brightness is only written to lastBrightness.
 */
package com.jaltevia.signage

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.media.AudioManager
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.abs

object StateReconciler : ScreenCaptureStrategy {

    private const val TAG = "StateReconciler"

    /** Desired final-state settings to reconcile toward. */
    var desiredState: DeviceSettings? = null

    var job: Job? = null

    /** Desired brightness last noted by [reconcile]; it is applied on the main thread. */
    @Volatile var lastBrightness: Int? = null

    /**
     * driftDetected only decides whether the final "no drift" line is logged; brightness changes
     * never set it.
     */
    fun reconcile(context: Context) {
        var driftDetected = false

        // ── Audit volume ──────────────────────────────────────────────────────
        desiredState?.volumeOverride?.let { desiredVolume ->
            try {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                val curVol = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                // Volume is compared in whole percent using integer division. For example, curVol
                // 7 of maxVol 15 gives 46; against a desired 50 the gap of 4 exceeds the tolerance
                // of 2, so the volume is reapplied.
                val curPct = if (maxVol > 0) (curVol * 100 / maxVol) else 0
                if (abs(curPct - desiredVolume) > 2) {
                    Log.w(TAG, "Volume drift: desired=${desiredVolume}% actual=${curPct}% — reapplying")
                    // The raw value is the desired share of maxVol, truncated: 50% of 15 is 7.5,
                    // which is passed on as 7 together with maxVol.
                    val targetRaw = c8.l_2.j(
                        (desiredVolume * maxVol / 100f).toInt(), maxVol
                    )
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, targetRaw, 0)
                    logReconcileEvent("volume_drift_corrected: ${curPct}→${desiredVolume}%")
                    driftDetected = true
                }
            } catch (e: Exception) {
                Log.w(TAG, "Volume check failed: ${e.message}")
            }
        }

        // ── Audit mute ────────────────────────────────────────────────────────
        if (desiredState?.isMuted == true) {
            try {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                if (!am.isStreamMute(AudioManager.STREAM_MUSIC)) {
                    Log.w(TAG, "Mute drift: desired=muted actual=unmuted — reapplying")
                    am.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_MUTE, 0
                    )
                    logReconcileEvent("mute_drift_corrected")
                    driftDetected = true
                }
            } catch (e: Exception) {
                Log.w(TAG, "Mute check failed: ${e.message}")
            }
        }

        // ── Audit brightness ─────────────────────────────────────────────────
        // Cannot apply here (must be main thread); only the desired value is noted.
        desiredState?.brightnessOverride?.let { desiredBrightness ->
            val current = lastBrightness
            // lastBrightness changes only when the desired value differs from it, so repeated
            // calls with the same target log only once.
            if (current != desiredBrightness) {
                lastBrightness = desiredBrightness
                Log.d(TAG, "Brightness drift noted: desired=${desiredBrightness}% — queued for main thread")
            }
        }

        if (!driftDetected) {
            Log.d(TAG, "State check complete — no drift detected")
        }
    }

    fun logReconcileEvent(message: String) {
        DeviceHealthWatchdog.recordEvent("reconciler: $message")
        Log.i(TAG, "Reconciliation event: $message")
    }

    /**
     * A null token is replaced before the call is delegated to the package-level fetchJson of the
     * same name.
     */
    suspend fun fetchJson(baseUrl: String, deviceId: String, authToken: String?): Any? {
        return com.jaltevia.signage.fetchJson(baseUrl, deviceId, authToken ?: "")
    }

    override val name: String
        get() = "DrawBitmap (API < 26)"

    override suspend fun capture(): Bitmap? {
        val context = App.appContext
        val activity: Activity? = App.currentActivityRef?.get()
        // A finishing Activity is treated as absent, so capture returns null instead of drawing a
        // view that is going away.
        if (activity != null && !activity.isFinishing) {
            val rootView = activity.window.decorView.rootView
            try {
                val bitmap = c8.l_2.z(rootView)
                Log.i("ScreenCaptureService", "DrawBitmap captured: ${bitmap.width}x${bitmap.height}")
                return bitmap
            } catch (e: Exception) {
                Log.e("ScreenCaptureService", "DrawBitmap failed: ${e.message}", e)
                return null
            }
        }
        Log.e("ScreenCaptureService", "DrawBitmap: no foreground Activity")
        return null
    }
}
