/*
 * Keeps a WebSocket to the backend's /ws endpoint open while active and routes incoming JSON
 * messages to callbacks set by the host. start() marks the connection active and calls connect(),
 * which needs a device key and otherwise schedules a retry. scheduleReconnect() computes a backoff
 * delay and launches delayedReload on the injected scope. handleMessage() swallows notifications
 * and acknowledgements, maps a few types to dedicated callbacks and passes every other typed
 * message to onCommand.
 */
package com.jaltevia.signage

import android.content.Context
import android.util.Log
import com.jaltevia.signage.network.HttpClientProvider
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject

/** Manages the backend WebSocket command channel. Implements exponential backoff + jitter reconnect. */
class WebSocketConnection(
    val credentials: CredentialsRepository,
    private val settings: DeviceSettings,
) {
    var context: Context? = null
    var onConnected: NoArgCallback? = null
    var onRefreshManifest: NoArgCallback? = null
    var onEmergencyActivated: StringCallback? = null
    var onEmergencyDeactivated: NoArgCallback? = null
    /**
     * Receives the type string and the whole JSONObject for messages without a dedicated branch.
     */
    var onCommand: ((Any?, Any?) -> Any?)? = null
    var onOrientationLock: StringCallback? = null

    @Volatile private var socket: WebSocket? = null

    /** Injected coroutine scope for safe coroutine management. */
    var scope: CoroutineScope? = null

    /**
     * These fields are touched from socket-listener and coroutine threads. The atomic counter
     * gives each reconnect its own attempt number.
     */
    @Volatile internal var state = ConnectionState.DISCONNECTED
    @Volatile internal var active = false
    internal val reconnectAttempts = AtomicLong(0L)

    fun isActive(): Boolean = active

    /** Opens the socket; a dropped or failed socket reconnects with backoff until stop(). */
    fun start() {
        // A second start() while active does nothing. A fresh start resets the count, so backoff
        // begins again near one second.
        if (active) return
        active = true
        reconnectAttempts.set(0)
        connect()
    }

    /** Closes the socket normally (code 1000, so no reconnect) and ends the reconnect loop. */
    fun stop() {
        // active is cleared first, so any later connect() call returns without opening a socket.
        active = false
        socket?.close(1000, "stop")
        socket = null
        state = ConnectionState.DISCONNECTED
    }

    internal fun connect() {
        if (!active) return
        val key = credentials.deviceKey
        // A missing key goes through the same backoff as a dropped socket.
        if (key.isNullOrBlank()) {
            Log.w("WsConnection", "No device key — cannot connect WS. Will retry in 1000ms")
            scheduleReconnect()
            return
        }
        state = ConnectionState.RECONNECTING
        val client = HttpClientProvider.buildForWebSocket(context ?: App.appContext)
        // replaceFirst swaps only the leading scheme, so an https base becomes wss and an http
        // base becomes ws.
        val request = Request.Builder().url(Constants.BASE_URL.replaceFirst("http", "ws") + "/ws").build()
        Log.d("WsConnection", "Connecting to ${Constants.BASE_URL.replaceFirst("http", "ws")}/ws (pinned=true)")
        socket = client.newWebSocket(request, WsListener(this))
    }

    fun handleMessage(msg: JSONObject) {
        val type = msg.optString("type")

        when (type) {
            "connected" -> {
                Log.d("WsConnection", "WS handshake confirmed")
                return
            }
            "set_orientation_lock" -> {
                val lock = msg.optString("orientationLock", "auto").ifBlank { "auto" }
                Log.i("WsConnection", "WS: set_orientation_lock received: lock=$lock")
                onOrientationLock?.invoke(lock)
                return
            }
            "cache_status_change" -> {
                Log.d("WsConnection", "WS: notification type=cache_status_change — ignored (not a command)")
                return
            }
            "command_ack" -> {
                Log.d("WsConnection", "WS: command_ack (server confirmed execution)")
                return
            }
            "playback_telemetry" -> {
                Log.d("WsConnection", "WS: notification type=playback_telemetry — ignored (not a command)")
                return
            }
            "device_status" -> {
                Log.d("WsConnection", "WS: device_status ack")
                return
            }
            "device_screenshot", "device_thumbnail" -> {
                Log.d("WsConnection", "WS: notification type=$type — ignored (not a command)")
                return
            }
            "publish_job_update" -> {
                val job = msg.optJSONObject("job")
                // With no job object both values fall back to empty, and a blank target never
                // matches, so such updates are ignored.
                val targetDeviceId = job?.optString("deviceId") ?: ""
                val status = job?.optString("status") ?: ""
                val myDeviceId = credentials.deviceId ?: ""
                // Only act when this job completion is targeted at THIS device
                if (targetDeviceId.isNotBlank() && targetDeviceId == myDeviceId) {
                    if (status == "completed") {
                        Log.i("WsConnection", "WS: publish_job_update COMPLETED for this device — refreshing manifest")
                        onRefreshManifest?.invoke()
                    } else {
                        Log.d("WsConnection", "WS: publish_job_update progress for this device — status=$status (not refreshing)")
                    }
                }
                return
            }
            "emergency_activated" -> {
                Log.w("WsConnection", "WS: emergency_activated received")
                // Uses the nested override object when present, otherwise the whole message, and
                // the manifest refresh follows the callback.
                val override = msg.optJSONObject("override") ?: msg
                onEmergencyActivated?.invoke(override)
                onRefreshManifest?.invoke()
                return
            }
            "emergency_deactivated" -> {
                Log.i("WsConnection", "WS: emergency_deactivated received")
                onEmergencyDeactivated?.invoke()
                onRefreshManifest?.invoke()
                return
            }
            "pong", "ping" -> {
                // Keep-alive frames without an id are not commands
                val idKey = msg.optString("commandId").ifBlank { msg.optString("id") }
                // A ping or pong carrying commandId or id does not return here; it falls out of
                // the when and reaches onCommand below.
                if (idKey.isBlank()) return
            }
        }

        // Messages with a blank type are dropped.
        if (type.isNotBlank()) {
            Log.d("WsConnection", "WS: command message type=$type")
            onCommand?.invoke(type, msg)
        }
    }

    fun scheduleReconnect() {
        val attempt = reconnectAttempts.incrementAndGet()
        // The delay doubles per attempt from 1000 ms, with the shift capped at 5. Attempt 4 gives
        // 8000 ms, and attempt 6 onward gives 32000 ms, capped to 30000 ms.
        val exp = 1L shl minOf(attempt - 1, 5L).toInt()
        val baseDelay = exp * 1000L
        val capped = minOf(baseDelay, 30000L)
        // Jitter falls in [-1000, 1000) ms and the result is floored at 1000 ms. So attempt 1
        // lands in [1000, 2000) ms and late attempts in [29000, 31000) ms.
        val jitter = (Math.random() * 2000 - 1000)
            .toLong()
        val delay = maxOf(1000L, capped + jitter)
        Log.d("WsConnection", "Reconnect #$attempt in ${delay}ms")
        state = ConnectionState.RECONNECTING
        // With no scope injected nothing is launched, though the counter and state are still
        // updated.
        scope?.launch {
            delayedReload(delay, this@WebSocketConnection)
        }
    }
}
