/*
 * Relays OkHttp WebSocket callbacks to a WebSocketConnection. It updates the connection state,
 * parses each text frame as JSON for handleMessage, and asks for a reconnect after a failure or an
 * abnormal close while the owner is active.
 */
package com.jaltevia.signage

import android.os.Handler
import android.os.Looper
import android.util.Log
import okhttp3.WebSocket
import okhttp3.WebSocketListener

// ────────────────────────────────────────────────────────────────────────────
// WEBSOCKET EVENT HANDLER
// ────────────────────────────────────────────────────────────────────────────

class WsListener(private val owner: WebSocketConnection) : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
        owner.state = ConnectionState.CONNECTED
        Log.i("WsConnection", "WS connected (${response.code})")
        // Notify the owner that the connection state changed
        owner.onConnected?.invoke()
        // Reset the reconnect backoff after 10 seconds.
        Handler(Looper.getMainLooper()).postDelayed({
            // Posted to the main looper, so the reset runs on the main thread 10 s after onOpen.
            owner.reconnectAttempts.set(0)
        }, 10_000L)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        try {
            owner.handleMessage(org.json.JSONObject(text))
        } catch (e: org.json.JSONException) {
            Log.w("WsConnection", "WS: message is not JSON: ${text.take(80)}")
        }
    }

    override fun onClosing(ws: WebSocket, code: Int, reason: String) {
        owner.state = ConnectionState.DISCONNECTED
        Log.i("WsConnection", "WS closed: code=$code reason=$reason")
        // 1000 is the WebSocket normal-closure code, so a clean close does not trigger a
        // reconnect.
        if (owner.active && code != 1000) owner.scheduleReconnect()
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
        owner.state = ConnectionState.DISCONNECTED
        Log.w("WsConnection", "WS failure: ${t.message} (${response?.code ?: "no response"})")
        // A failure reconnects whatever happened, as long as the owner is active. response is null
        // when no HTTP reply arrived.
        if (owner.active) owner.scheduleReconnect()
    }
}
