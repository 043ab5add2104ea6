/*
 * Sends a periodic heartbeat for a signage device and returns how long the caller should wait
 * before sending the next one. sendHeartbeat reads the stored credentials, builds a JSON payload
 * from the playback fields, device settings and display metrics, and posts it on the IO
 * dispatcher. When a manifest is set, it then reports playback telemetry, and a failure there is
 * logged and ignored. The next delay comes from the server's acknowledgement when it lies in
 * range, and otherwise from the current playback state. setPlaybackState and the public fields
 * hold the state that both the payload and the telemetry read.
 */
package heartbeat

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.view.WindowManager
import com.jaltevia.signage.CredentialsRepository
import com.jaltevia.signage.DeviceSettings
import com.jaltevia.signage.HeartbeatSender
import com.jaltevia.signage.PlaybackTelemetrySender
import com.jaltevia.signage.Constants
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.health.DeviceHealthAgent
import org.json.JSONException
import org.json.JSONObject
import app.manifest.DeviceManifest
import status.DeviceStatus as PlaybackState
import status.StatusLight as PlaybackStateHolder

/**
 * Builds and sends device heartbeats and playback telemetry.
 */
class HeartbeatManager(
    private val context: Context,
    private val credentials: CredentialsRepository,
    private val settings: DeviceSettings
) {
    var heartbeatJob: Job? = null
    var manifest: DeviceManifest? = null
    var activeItemId: String? = null
    var activeWindowId: String? = null
    /**
     * Receives each non-null acknowledgement before the next delay is chosen.
     */
    var heartbeatCallback: ((JSONObject) -> Unit)? = null
    var rendererType: String? = "idle"
    /**
     * Volatile, so a value written on another thread is visible to the next heartbeat that reads
     * it.
     */
    @Volatile var transportHealth: String = "connected"

    suspend fun sendHeartbeat(): Long {
        // Without a device ID or key nothing is sent, and the caller retries after 30 s.
        val deviceId = credentials.getDeviceId() ?: return 30_000L
        val deviceKey = credentials.getDeviceKey() ?: return 30_000L

        return try {
            val payload = buildPayload()
            val ack: JSONObject? = withContext(Dispatchers.IO) {
                HeartbeatSender(payload, Constants.BASE_URL, deviceId, deviceKey).sendHeartbeat()
            }

            // Telemetry is sent only when a manifest is set, and only after the heartbeat itself
            // has been posted.
            manifest?.let { currentManifest ->
                try {
                    withContext(Dispatchers.IO) {
                        PlaybackTelemetrySender(
                            currentManifest,
                            activeWindowId,
                            activeItemId,
                            rendererType ?: "idle",
                            transportHealth,
                            deviceId,
                            deviceKey
                        ).report()
                    }
                } catch (telemetryError: Exception) {
                    // Cancellation is rethrown so the coroutine still stops instead of the
                    // cancellation being logged as a telemetry failure.
                    if (telemetryError is CancellationException) throw telemetryError
                    // Non-fatal: a telemetry failure never aborts the heartbeat.
                    Log.w("HeartbeatManager", "reportPlaybackTelemetry failed (non-fatal): ${telemetryError.message}")
                }
            }

            ack?.let {
                heartbeatCallback?.invoke(ack)
                // The server-suggested interval is honoured only within 5–60 s.
                val delay = ack.optLong("nextHeartbeatMs", 0L)
                // For example, 45000 is used as is. A value of 3000, or a missing key read as 0,
                // falls back to the state-based default, such as 10 s while DOWNLOADING.
                if (delay in 5_000L..60_000L) delay else defaultDelayFor(PlaybackStateHolder.state.value)
            } ?: defaultDelayFor(PlaybackStateHolder.state.value)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.w("HeartbeatManager", "Heartbeat failed: ${e.message}")
            // Any other failure, whether in building the payload or in sending it, backs off to 60
            // s regardless of playback state.
            60_000L
        }
    }

    @Throws(JSONException::class)
    private fun buildPayload(): JSONObject {
        // Read once into a local so the null check smart-casts and all manifest fields come from
        // one snapshot even if the property is reassigned meanwhile.
        val manifest = this.manifest

        val payload = JSONObject().apply {
            put("schemaVersion", 2)
            // Only PLAYING maps to "online"; every other state, ERROR included, reports "idle".
            put("status",
                if (PlaybackStateHolder.state.value == PlaybackState.PLAYING) "online" else "idle")
            put("state", PlaybackStateHolder.state.value.name.lowercase(Locale.ROOT))
            if (manifest != null) {
                put("manifestVersion", manifest.manifestVersion)
                put("publishId", manifest.publishId)
                put("manifestHash", manifest.hash)
            } else {
                // Without a manifest only manifestHash is written, as JSON null, and
                // manifestVersion and publishId are left out entirely.
                put("manifestHash", JSONObject.NULL)
            }
            put("activeWindowId", activeWindowId ?: JSONObject.NULL)
            put("activeItemId", activeItemId ?: JSONObject.NULL)
            put("rendererType", rendererType)
            put("transportHealth", transportHealth)
            put("appVersion", "2.0")
            put("volume", settings.volumeOverride ?: JSONObject.NULL)
            put("brightness", settings.brightnessOverride ?: JSONObject.NULL)
            put("isMuted", settings.isMuted)
            put("orientation", settings.getOrientation() ?: JSONObject.NULL)
            put(
                "maintenanceState",
                if (settings.prefs.getBoolean(settings.maintenanceEnabledKey, false)) {
                    // When maintenance is enabled but the stored behaviour is missing or blank,
                    // "screen" is reported.
                    settings.prefs.getString(settings.maintenanceBehaviorKey, "")?.takeIf { it.isNotBlank() } ?: "screen"
                } else {
                    "none"
                }
            )
            // Render bounds: WindowManager metrics on API 30+, DisplayMetrics otherwise or on failure.
            val (screenWidth, screenHeight, boundsSource) = try {
                if (Build.VERSION.SDK_INT >= 30) {
                    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val bounds: Rect = windowManager.currentWindowMetrics.bounds
                    Triple(bounds.width(), bounds.height(), "window_metrics")
                } else {
                    val dm = context.resources.displayMetrics
                    Triple(dm.widthPixels, dm.heightPixels, "display_metrics_fallback")
                }
            } catch (e: Exception) {
                Log.w("HeartbeatManager",
                    "getSafeRenderBounds failed: ${e.message} — using DisplayMetrics fallback")
                val dm = context.resources.displayMetrics
                Triple(dm.widthPixels, dm.heightPixels, "display_metrics_fallback")
            }
            // Density always comes from DisplayMetrics, whichever source supplied the width and
            // height.
            val dm = context.resources.displayMetrics

            put("screenWidth", screenWidth)
            put("screenHeight", screenHeight)
            put("screenDensity", dm.densityDpi)
            // The test is strictly greater-than, so a square screen reports landscape.
            put("physicalOrientation", if (screenHeight > screenWidth) "portrait" else "landscape")
            put("lastAppliedOrientation", settings.getOrientationLock() ?: JSONObject.NULL)
            put("renderBoundsSource", boundsSource)

            // Health agent status, if available
            DeviceHealthAgent.lastStatusJson?.let { put("healthAgent", it) }

            // Active download progress
            val activeDownloadJobId = settings.activePublishJobId
            if (activeDownloadJobId != null) {
                put("activeDownloadJobId", activeDownloadJobId.toInt())
                // Progress is sent only alongside an active job id and reads as 0 when no
                // percentage is stored.
                put("activeDownloadPct", settings.prefs.getInt(settings.lastProgressPctKey, 0))
            }
        }
        return payload
    }

    /**
     * Fallback delay used when the server's suggestion is missing or outside 5–60 s: 10 s while
     * downloading or verifying, 60 s in ERROR, 30 s in any other state.
     */
    private fun defaultDelayFor(state: PlaybackState): Long = when (state) {
        PlaybackState.DOWNLOADING,
        PlaybackState.VERIFYING -> 10_000L
        PlaybackState.ERROR -> 60_000L
        else -> 30_000L
    }

    /**
     * Updates the fields read by buildPayload and by telemetry. A blank windowId keeps the
     * previous window id, while itemId and rendererType are always replaced.
     */
    fun setPlaybackState(itemId: String, windowId: String, rendererType: String) {
        this.activeItemId = itemId
        if (windowId.isNotBlank()) {
            this.activeWindowId = windowId
        }
        this.rendererType = rendererType
    }
}
