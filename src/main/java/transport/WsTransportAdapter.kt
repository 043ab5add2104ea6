package transport

import com.jaltevia.signage.ConnectionState
import com.jaltevia.signage.CredentialsRepository
import com.jaltevia.signage.DeviceSettings
import com.jaltevia.signage.WebSocketConnection
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** DeviceTransport over the backend WebSocket. */
class WsTransportAdapter(
    val ws: WebSocketConnection,
    val credentials: CredentialsRepository,
    val store: DeviceSettings,
) : DeviceTransport {
    override fun setSubscriptionListener(listener: ((Any?) -> Unit)?) {
    }

    override fun setMessageListener(listener: ((Any?) -> Unit)?) {
        ws.onEmergencyActivated = listener
    }

    /** The socket's commands reach the service through ws.onCommand (CommandCallback kind 0). */
    override fun setStatusListener(listener: ((String, JSONObject) -> Unit)?) {
    }

    override fun setOnError(action: (() -> Any?)?) {
    }

    override fun setOnConnected(action: (() -> Any?)?) {
        ws.onOverride = action
    }

    override fun setOnConnectionLost(action: (() -> Any?)?) {
    }

    override fun connect(scope: CoroutineScope) {
        ws.scope = scope
        ws.start()
    }

    override fun disconnect() = ws.stop()

    override fun isConnected(): Boolean = ws.state == ConnectionState.CONNECTED

    /** The WebSocket carries no progress reports; the heartbeat reports the publish job. */
    override fun publishProgress() {
    }
}
