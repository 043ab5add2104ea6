/*
 * Adapts WebSocketConnection to DeviceTransport. connect hands the socket the caller's scope and
 * starts it, disconnect stops it, and isConnected is true only while the socket's state is
 * CONNECTED. Of the listener setters, only the emergency listener and the on-connected action
 * reach the socket. The rest, and publishProgress, leave the socket untouched.
 */
package transport

import com.jaltevia.signage.ConnectionState
import com.jaltevia.signage.CredentialsRepository
import com.jaltevia.signage.DeviceSettings
import com.jaltevia.signage.WebSocketConnection
import com.jaltevia.signage.CommandHandler
import com.jaltevia.signage.RendererRouteFunction
import com.jaltevia.signage.TransportConnectedAction
import kotlinx.coroutines.CoroutineScope

/** DeviceTransport over the backend WebSocket. */
class WsTransportAdapter(
    val ws: WebSocketConnection,
    val credentials: CredentialsRepository,
    val store: DeviceSettings,
) : DeviceTransport {
    /**
     * The socket has no subscription hook, so this listener is dropped.
     */
    override fun setSubscriptionListener(listener: CommandHandler?) {
    }

    override fun setMessageListener(listener: CommandHandler?) {
        // Emergency activations are the only messages this setter routes.
        ws.onEmergencyActivated = listener
    }

    /** The socket's commands reach the service through ws.onCommand (CommandCallback kind 0). */
    override fun setStatusListener(listener: RendererRouteFunction?) {
    }

    override fun setOnError(action: TransportConnectedAction?) {
    }

    override fun setOnConnected(action: TransportConnectedAction?) {
        ws.onConnected = action
    }

    override fun setOnConnectionLost(action: TransportConnectedAction?) {
    }

    override fun connect(scope: CoroutineScope) {
        // The scope is assigned before start(), so it is in place when the socket starts.
        ws.scope = scope
        ws.start()
    }

    override fun disconnect() = ws.stop()

    override fun isConnected(): Boolean = ws.state == ConnectionState.CONNECTED

    /** The WebSocket carries no progress reports; the heartbeat reports the publish job. */
    override fun publishProgress() {
    }
}
