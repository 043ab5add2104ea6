package app.device

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.jaltevia.signage.AdminReceiver
import com.jaltevia.signage.App
import com.jaltevia.signage.Constants
import com.jaltevia.signage.CredentialsRepository
import com.jaltevia.signage.DeviceSettings
import com.jaltevia.signage.KioskManager
import com.jaltevia.signage.MainActivity
import com.jaltevia.signage.NetworkHealthLoop
import com.jaltevia.signage.OperationService
import com.jaltevia.signage.PlaybackEngine
import com.jaltevia.signage.PowerScheduleManager
import com.jaltevia.signage.ScreenCaptureService
import com.jaltevia.signage.UnpairAction
import com.jaltevia.signage.cache.LuminaDatabase
import com.jaltevia.signage.mdm.CommandEntity
import com.jaltevia.signage.mdm.CommandQueueDao
import com.jaltevia.signage.network.HttpClientProvider
import imageloading.SyncCoroutine
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import logging.LogUploader
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The MDM command bus: commands from the WebSocket, the HTTP poll and MQTT are queued in
 * command_queue (enqueueCommands), run one at a time by type through their handler
 * (executeCommand), and acknowledged once done (SyncCoroutine.flushAcks).
 */
class CommandBus(
    @JvmField val appContext: Context,
    @JvmField val credentials: CredentialsRepository,
    @JvmField val appSettings: DeviceSettings,
    @JvmField val playbackEngine: PlaybackEngine,
) {
    /** The device identity the acks are sent with. */
    @JvmField val deviceState: CredentialsRepository = credentials

    /** Set by DeviceCommandService from its injected uploader; get_logs fails while it is null. */
    @JvmField var logUploader: LogUploader? = null

    @JvmField val database: Lazy<LuminaDatabase> = lazy { ServiceFactory(this, 0).invoke() as LuminaDatabase }
    private val dao by lazy { ServiceFactory(this, 2).invoke() as CommandQueueDao }
    private val display by lazy { ServiceFactory(this, 3).invoke() as DisplayCommandHandler }
    private val system by lazy { ServiceFactory(this, 4).invoke() as SystemCommandHandler }
    private val settings by lazy { ServiceFactory(this, 5).invoke() as SettingsHandler }
    private val cache by lazy { ServiceFactory(this, 6).invoke() as CacheCommandHandler }
    private val playback by lazy { ServiceFactory(this, 7).invoke() as PlaybackHandler }
    private val ota by lazy { ServiceFactory(this, 8).invoke() as OtaInstaller }
    private val maintenance by lazy { ServiceFactory(this, 9).invoke() as MaintenanceHandler }
    private val syncPlay by lazy { ServiceFactory(this, 10).invoke() as SyncPlayHandler }

    // Push, poll and MQTT may all call processPending; one run at a time keeps commands serial.
    private val processing = Mutex()

    fun queueDao(): CommandQueueDao = dao

    /** At service start: maintenance mode set before a restart is applied again. */
    fun reapplyMaintenance() = maintenance.reapplyOnBoot()

    fun commandDao(): CommandQueueDao = dao

    /** Runs the pending and retry-due commands, then acknowledges the finished ones. */
    suspend fun processPending() {
        processing.withLock {
            NetworkHealthLoop().processPending(this)
            SyncCoroutine().flushAcks(this)
            dao.trimCompleted()
        }
    }

    /**
     * Marks the command EXECUTING (counting the attempt), runs its handler and records the
     * outcome: DONE (with a result when the handler gives one), or FAILED. An unknown type fails
     * as fatal, so it is never retried; any other error is retried while attempts remain.
     */
    suspend fun executeCommand(cmd: CommandEntity) {
        if (dao.isDone(cmd.serverId) > 0) return
        dao.markExecuting(cmd.serverId, System.currentTimeMillis())
        // A reboot or restart can end the process before dispatch returns: recorded as done first,
        // so the stuck-command recovery at the next start does not run it again.
        if (cmd.isRestartClass) dao.markDone(cmd.serverId, System.currentTimeMillis())
        val json = try { JSONObject(cmd.payloadJson) } catch (e: Exception) { JSONObject() }
        // The nested objects the enqueuer takes the type from, in its order.
        val payload = json.optJSONObject("payload") ?: json.optJSONObject("command") ?: json.optJSONObject("data") ?: json
        try {
            val result = dispatch(cmd.type, payload, cmd.serverId)
            if (result != null) dao.markDoneWithResult(cmd.serverId, result, System.currentTimeMillis())
            else dao.markDone(cmd.serverId, System.currentTimeMillis())
            Log.i(TAG, "Done: ${cmd.type} serverId=${cmd.serverId}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: UnknownCommandException) {
            Log.w(TAG, "Unknown command type '${cmd.type}' serverId=${cmd.serverId}")
            dao.markFailed(cmd.serverId, e.message ?: "unknown type", true, System.currentTimeMillis())
        } catch (e: Exception) {
            Log.e(TAG, "Failed: ${cmd.type} serverId=${cmd.serverId} attempt=${cmd.attemptCount + 1}: ${e.message}")
            dao.markFailed(cmd.serverId, e.message ?: e.javaClass.simpleName, false, System.currentTimeMillis())
        }
    }

    /** Runs one command; a non-null return is stored as its result. */
    private suspend fun dispatch(type: String, p: JSONObject, serverId: String): String? {
        when (type) {
            "set_orientation", "set_auto_time", "set_timezone", "set_date_format", "set_font_scale" ->
                display.handle(type, p)
            "set_brightness", "brightness" -> system.handler.post(ZoneTask(percent(p), system))
            "set_volume", "volume" -> system.handler.post(ZoneTask(percent(p), 1, system))
            "mute" -> system.handler.post(AppControlRunnable(1, system))
            "unmute" -> system.handler.post(AppControlRunnable(2, system))
            "restart_app" -> system.handler.post(AppControlRunnable(0, system))
            "reboot" -> reboot()
            "screen_off" -> system.launchActivity("com.jaltevia.signage.ACTION_SCREEN_OFF")
            "screen_on" -> system.launchActivity("com.jaltevia.signage.ACTION_SCREEN_ON")
            "set_pin" -> {
                val pin = p.optString("pin").ifBlank { p.optString("value") }
                require(pin.isNotBlank()) { "set_pin: no pin" }
                val prefs = KioskManager.getSecurePrefs(settings.context) ?: throw IllegalStateException("secure prefs unavailable")
                // The kiosk exit dialog compares the entered PIN with this key's text, as it stores its own PIN.
                prefs.edit().putString("exit_pin", pin).apply()
            }
            "enable_kiosk", "kiosk_on" -> system.launchActivity("com.jaltevia.signage.ACTION_ENABLE_KIOSK")
            "disable_kiosk", "kiosk_off" -> system.launchActivity("com.jaltevia.signage.ACTION_DISABLE_KIOSK")
            "set_power_schedule" -> PowerScheduleManager.applyPowerSchedule(appContext, p.optJSONObject("schedule") ?: p)
            // The engine's pause/resume touch its WebView and players: main thread only.
            "set_maintenance_mode" -> withContext(Dispatchers.Main) { maintenance.setMaintenanceMode(p) }
            "clear_maintenance_mode" -> withContext(Dispatchers.Main) { maintenance.clearMaintenanceMode() }
            "clear_cache" -> NetworkHealthLoop().clearCache(cache)
            "clear_template_cache" -> ClearTemplateCacheAction(0, cache)()
            "force_refresh" -> ClearTemplateCacheAction(1, cache)()
            "refresh", "reload_playlist", "refresh_playlist", "load_template", "prefetch" ->
                playback.requestRefresh(type)
            "play_content" -> playback.playContent(p)
            "sync_play" -> syncPlay.handleSyncPlay(p, "command")
            "sync_stop" -> withContext(Dispatchers.Main) { syncPlay.stopSync() }
            "ota_update" -> ota.downloadAndInstall(p.getString("url"), p.optString("version"))
            "ping" -> return JSONObject().put("pong", System.currentTimeMillis()).toString()
            "get_logs" -> check(logUploader?.uploadLogs(serverId) == true) { "log upload failed" }
            "take_screenshot", "capture_screenshot", "screenshot" -> screenshot(serverId)
            "unpair" -> {
                // On screen: the whole flow back to pairing; else the backend unpair and the wipe.
                val activity = App.currentActivityRef?.get() as? MainActivity
                if (activity != null) withContext(Dispatchers.Main) { UnpairAction.unpairAndExit(activity) }
                else {
                    OperationService(appContext).unpair()
                    Handler(Looper.getMainLooper()).post(androidx.activity.b_2(24, this))
                }
            }
            else -> throw UnknownCommandException(type)
        }
        return null
    }

    private fun percent(p: JSONObject): Int =
        SystemCommandHandler.parsePercent(p) ?: throw IllegalArgumentException("value is not a percentage: ${p.opt("value")}")

    private fun reboot() {
        val dpm = appContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Only a device owner may reboot the device; otherwise the app restarts.
        if (dpm.isDeviceOwnerApp(appContext.packageName)) dpm.reboot(ComponentName(appContext, AdminReceiver::class.java))
        else system.handler.post(AppControlRunnable(3, system))
    }

    /** Uploads the captured screen as a base64 JPEG (POST /api/devices/{id}/screenshot). */
    private suspend fun screenshot(serverId: String) {
        val bitmap = ScreenCaptureService.instance?.capture() ?: throw IllegalStateException("screen capture unavailable")
        val deviceId = credentials.getDeviceId() ?: throw IllegalStateException("not paired")
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
        val body = JSONObject().put("commandId", serverId).put("mimeType", "image/jpeg")
            .put("image", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
        val request = Request.Builder().url("${Constants.BASE_URL}/api/devices/$deviceId/screenshot")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        withContext(Dispatchers.IO) {
            HttpClientProvider.get(appContext).newCall(request).execute().use {
                check(it.isSuccessful) { "screenshot upload failed: HTTP ${it.code}" }
            }
        }
    }

    class UnknownCommandException(type: String) : Exception("unknown command type: $type")

    companion object {
        private const val TAG = "MDMCommandBus"

        /** "Set-Volume " → "set_volume": trimmed, lower case, '-' and ' ' as '_'. */
        @JvmStatic
        fun normalizeType(raw: String): String =
            raw.trim().lowercase(Locale.ROOT).replace('-', '_').replace(' ', '_')
    }
}
