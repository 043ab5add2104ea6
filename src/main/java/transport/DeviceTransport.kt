package transport

import com.jaltevia.signage.CommandHandler
import com.jaltevia.signage.RendererRouteFunction
import com.jaltevia.signage.TransportConnectedAction
import kotlinx.coroutines.CoroutineScope

/**
 * The device's push channel to the backend: the WebSocket (WsTransportAdapter) or MQTT
 * (MqttDeviceClient), chosen by Constants.TRANSPORT.
 */
interface DeviceTransport {
    fun setSubscriptionListener(listener: CommandHandler?)

    /** Gets emergency activations (a JSONObject). */
    fun setMessageListener(listener: CommandHandler?)

    /** Gets every other message with the channel it came on ("commands", "manifest"). */
    fun setStatusListener(listener: RendererRouteFunction?)

    fun setOnError(action: TransportConnectedAction?)

    fun setOnConnected(action: TransportConnectedAction?)

    fun setOnConnectionLost(action: TransportConnectedAction?)

    fun connect(scope: CoroutineScope)

    fun disconnect()

    fun isConnected(): Boolean

    /** Reports the active publish job's download progress, so the backend can resume it. */
    fun publishProgress()

    fun resumeActiveDownload() = publishProgress()
}
