/*
 * Connects a device to an MQTT 5 broker and carries its status and progress messages. connect()
 * stores a coroutine scope and calls connectToBroker, which builds a fresh async client, wires
 * incoming publishes to IncomingPublishConsumer and sends a CONNECT with a retained offline will.
 * ConnectCallback then handles the result, either scheduling a backoff retry through the stored
 * scope or subscribing and announcing the device online. The client, scope, retry job, attempt
 * counter and connected flag are public fields shared with ConnectCallback, and disconnect()
 * clears them so nothing reconnects until connect() runs again.
 */
package app.mqtt

import android.util.Log

import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.MqttGlobalPublishFilter
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient

import com.jaltevia.signage.CommandHandler
import com.jaltevia.signage.Constants
import com.jaltevia.signage.CredentialsRepository
import com.jaltevia.signage.DeviceStateStore
import com.jaltevia.signage.RendererRouteFunction
import com.jaltevia.signage.TransportConnectedAction

import io.netty.util.NetUtil

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import org.json.JSONObject

import transport.DeviceTransport

/**
 * MQTT transport implementing DeviceTransport.
 *
 * Publishes to:  lumina/devices/{deviceId}/status (retained)
 *                lumina/devices/{deviceId}/progress
 * Subscribes to: lumina/devices/{deviceId}/commands
 *                lumina/devices/{deviceId}/manifest
 *                lumina/devices/{deviceId}/emergency
 */
class MqttDeviceClient(
    @JvmField val credentials: CredentialsRepository,
    @JvmField val deviceStateStore: DeviceStateStore,
) : DeviceTransport {
    /**
     * Replaced on every connectToBroker and set to null by disconnect; the publishes in this class
     * and in ConnectCallback are skipped while it is null.
     */
    @JvmField var mqttClient: Mqtt5AsyncClient? = null

    @JvmField var scope: CoroutineScope? = null

    /**
     * The single pending delayed retry; it is cancelled before a new one is launched and on
     * disconnect.
     */
    @JvmField var connectJob: Job? = null

    /**
     * Consecutive failed connects, used as the backoff shift; it is reset on success and on
     * disconnect.
     */
    @JvmField var reconnectAttempts = 0

    // Connection state, exposed through isConnected()
    @JvmField val connected = AtomicBoolean(false)

    override fun setSubscriptionListener(listener: CommandHandler?) {
    }

    override fun setMessageListener(listener: CommandHandler?) {
        this.messageListener = listener
    }

    @JvmField var messageListener: CommandHandler? = null

    override fun setStatusListener(listener: RendererRouteFunction?) {
        this.statusListener = listener
    }

    @JvmField var statusListener: RendererRouteFunction? = null

    override fun setOnError(action: TransportConnectedAction?) {
        onError = action
    }

    @JvmField var onError: TransportConnectedAction? = null

    override fun setOnConnected(action: TransportConnectedAction?) {
        onConnected = action
    }

    /**
     * Invoked by ConnectCallback after each successful connect.
     */
    @JvmField var onConnected: TransportConnectedAction? = null

    override fun setOnConnectionLost(action: TransportConnectedAction?) {
        onConnectionLost = action
    }

    @JvmField var onConnectionLost: TransportConnectedAction? = null

    override fun disconnect() {
        // Drop any pending delayed retry, so the transport stays down until connect() is called.
        connectJob?.cancel()
        reconnectAttempts = 0
        try {
            // The async client's disconnect only starts the teardown, so the catch covers
            // synchronous failures and nothing waits for completion.
            mqttClient?.disconnect()
        } catch (e: Exception) {
            // Failures while tearing down the old client are ignored.
        }
        mqttClient = null
        connected.set(false)
    }

    override fun publishProgress() {
        // Nothing is sent unless a publish job is active.
        val id = deviceStateStore.activePublishJobId ?: return
        val json =
            JSONObject()
                .apply {
                    put("type", "progress_resume")
                    put("publishJobId", id)
                    // Each stored value falls back to the 0 default passed here when its key is
                    // absent.
                    put("progressPct", deviceStateStore.prefs.getInt(deviceStateStore.lastProgressPctKey, 0))
                    put("filesDownloaded", deviceStateStore.prefs.getInt(deviceStateStore.lastFilesDownloadedKey, 0))
                    put("filesTotal", deviceStateStore.prefs.getInt(deviceStateStore.lastFilesTotalKey, 0))
                    put("downloadedBytes", deviceStateStore.prefs.getLong(deviceStateStore.lastDownloadedBytesKey, 0L))
                    put("totalBytes", deviceStateStore.prefs.getLong(deviceStateStore.lastTotalBytesKey, 0L))
                }.toString()

        val mqtt = mqttClient
        if (mqtt != null) {
            // QoS 0 and not retained, so a report sent while the broker is unreachable is simply
            // lost.
            mqtt.publishWith().topic(topicFor("progress")).payload(json.toByteArray(Charsets.UTF_8)).qos(MqttQos.AT_MOST_ONCE).send()
        }
    }

    override fun connect(scope: CoroutineScope) {
        // The scope is stored before the first attempt so that a failure of that attempt can
        // already schedule retries.
        this.scope = scope
        connectToBroker()
    }

    override fun isConnected(): Boolean = connected.get()

    @Suppress("UNCHECKED_CAST")
    fun connectToBroker() {
        // With missing credentials it returns without touching the connected flag or scheduling a
        // retry.
        val deviceId = credentials.getDeviceId() ?: run {
            Log.w("MqttDeviceClient", "No deviceId — skipping connect")
            return
        }
        val deviceKey = credentials.getDeviceKey() ?: run {
            Log.w("MqttDeviceClient", "No deviceKey — skipping connect")
            return
        }
        val host = Constants.MQTT_HOST.trim()
        // A blank or loopback host ends the attempt with no retry scheduled.
        if (host == "localhost" || host == "127.0.0.1" || host.isBlank()) {
            Log.e(
                "MqttDeviceClient",
                "MQTT_HOST is '$host' — refusing to connect to localhost in production. " +
                    "Set lumina.mqttHost in local.properties or CI secrets.",
            )
            return
        }

        Log.i("MqttDeviceClient", "Connecting to MQTT: $host:${Constants.MQTT_PORT} tls=${Constants.MQTT_TLS}")

        // The first 8 characters of a random UUID give every attempt a new client identifier.
        val clientId = "lumina-$deviceId-${UUID.randomUUID().toString().take(8)}"
        // Literal IP addresses are used directly, anything else stays unresolved
        val addressBytes = NetUtil.createByteArrayFromIpAddressString(host)
        var addr: InetSocketAddress? = null
        if (addressBytes != null) {
            try {
                // getByAddress throws on a byte array of invalid length; in that case addr stays
                // null and the unresolved form below is used.
                addr = InetSocketAddress(InetAddress.getByAddress(addressBytes), Constants.MQTT_PORT)
            } catch (e: UnknownHostException) {
            }
        }
        // Non-literal hosts, or a literal the address bytes can't form, fall back to an unresolved
        // address on the broker port.
        if (addr == null) {
            addr = InetSocketAddress.createUnresolved(host, Constants.MQTT_PORT)
        }
        val builder = MqttClient.builder().useMqttVersion5().identifier(clientId).serverAddress(addr)
        // TLS on or off follows the constant, using the library's default SSL configuration.
        val mqtt = (if (Constants.MQTT_TLS) builder.sslWithDefaultConfig() else builder).buildAsync()
        mqttClient = mqtt

        // Incoming publishes are delivered on the client's scheduler
        // The publish stream is wired before the connect is sent.
        mqtt.publishes(MqttGlobalPublishFilter.ALL, IncomingPublishConsumer(this))

        // Session kept for an hour; the retained will marks the device offline
        val connectBuilder = mqtt.connectWith()
            .cleanStart(false)
            .sessionExpiryInterval(3600L)
            .keepAlive(60)
            .simpleAuth().username(deviceId).password(deviceKey.toByteArray(Charsets.UTF_8)).applySimpleAuth()
        // The will is published at QoS 1 by the broker if the connection drops without a clean
        // disconnect.
        val future = connectBuilder.willPublish().topic(topicFor("status"))
            .payload("""{"online":false,"deviceId":"$deviceId"}""".toByteArray(Charsets.UTF_8))
            .qos(MqttQos.AT_LEAST_ONCE).retain(true).applyWillPublish()
            .send()
        // A new callback is attached per attempt and receives either the CONNACK or the failure.
        future.whenComplete(ConnectCallback(this, deviceId))
    }

    /**
     * Re-reads the device id on each call, so with device id d1 topicFor("status") gives
     * lumina/devices/d1/status.
     */
    fun topicFor(suffix: String) = "lumina/devices/${credentials.getDeviceId()}/$suffix"
}
