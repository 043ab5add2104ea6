package transport

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Listeners are function types: CommandHandler, RendererRouteFunction and TransportConnectedAction
 * are the service's implementations.
 *
 * The device's push channel to the backend: the WebSocket (WsTransportAdapter) or MQTT
 * (MqttDeviceClient), chosen by Constants.TRANSPORT.
 */
interface DeviceTransport {
    fun setSubscriptionListener(listener: ((Any?) -> Unit)?)

    /** Gets emergency activations (a JSONObject). */
    fun setMessageListener(listener: ((Any?) -> Unit)?)

    /** Gets every other message with the channel it came on ("commands", "manifest"). */
    fun setStatusListener(listener: ((String, JSONObject) -> Unit)?)

    fun setOnError(action: (() -> Any?)?)

    fun setOnConnected(action: (() -> Any?)?)

    fun setOnConnectionLost(action: (() -> Any?)?)

    fun connect(scope: CoroutineScope)

    fun disconnect()

    fun isConnected(): Boolean

    /** Reports the active publish job's download progress, so the backend can resume it. */
    fun publishProgress()

    fun resumeActiveDownload() = publishProgress()
}
