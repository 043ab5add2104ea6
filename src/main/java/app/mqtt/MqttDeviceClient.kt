package app.mqtt

import android.util.Log

import app.support.d_2

import com.jaltevia.signage.CommandHandler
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

import u5.DeviceTransport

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
     * Replaced on every connectToBroker and cleared in disconnect. ConnectCallback reads it after
     * the connect completes.
     */
    @JvmField var mqttClient: d_2? = null

    @JvmField var scope: CoroutineScope? = null

    @JvmField var connectJob: Job? = null

    /**
     * Read and advanced by ConnectCallback to size the retry delay, and reset to 0 on success and
     * in disconnect.
     */
    @JvmField var reconnectAttempts = 0

    // Connection state, exposed through isConnected()
    @JvmField val connected = AtomicBoolean(false)

    /**
     * The listener is ignored.
     */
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

    @JvmField var onConnected: TransportConnectedAction? = null

    override fun setOnConnectionLost(action: TransportConnectedAction?) {
        onConnectionLost = action
    }

    @JvmField var onConnectionLost: TransportConnectedAction? = null

    override fun disconnect() {
        // Drop any pending delayed retry so it cannot race the fresh connect started below.
        connectJob?.cancel()
        reconnectAttempts = 0
        try {
            mqttClient?.C()
        } catch (e: Exception) {
            // Failures while tearing down the old client are ignored.
        }
        mqttClient = null
        connected.set(false)
        // Start over with a fresh client.
        connectToBroker()
    }

    override fun publishProgress() {
        // With no active publish job nothing is sent.
        val id = deviceStateStore.activePublishJobId ?: return
        val json =
            JSONObject()
                .apply {
                    put("type", "progress_resume")
                    put("publishJobId", id)
                    // Counters never stored are reported as 0.
                    put("progressPct", deviceStateStore.prefs.getInt(deviceStateStore.lastProgressPctKey, 0))
                    put("filesDownloaded", deviceStateStore.prefs.getInt(deviceStateStore.lastFilesDownloadedKey, 0))
                    put("filesTotal", deviceStateStore.prefs.getInt(deviceStateStore.lastFilesTotalKey, 0))
                    put("downloadedBytes", deviceStateStore.prefs.getLong(deviceStateStore.lastDownloadedBytesKey, 0L))
                    put("totalBytes", deviceStateStore.prefs.getLong(deviceStateStore.lastTotalBytesKey, 0L))
                }.toString()

        // Without a client the progress report is dropped and not queued.
        val mqtt = mqttClient
        if (mqtt != null) {
            val progressPublish = y3.b_2(w2.a_2(0, mqtt)).b(topicFor("progress")) as y3.b_2
            progressPublish.b = ByteBuffer.wrap(json.toByteArray(Charsets.UTF_8))
            // Progress is sent at most once and not retained, unlike the status topic.
            progressPublish.c = n4.a_2.AT_MOST_ONCE
            progressPublish.c()
        }
    }

    override fun connect(scope: CoroutineScope) {
        // The scope is kept so ConnectCallback can schedule retries. Until it is set, failures are
        // not retried.
        this.scope = scope
        connectToBroker()
    }

    override fun isConnected(): Boolean = connected.get()

    @Suppress("UNCHECKED_CAST")
    fun connectToBroker() {
        // Missing credentials end the attempt with no retry, because no callback is ever attached.
        val deviceId = credentials.getDeviceId() ?: run {
            Log.w("MqttDeviceClient", "No deviceId — skipping connect")
            return
        }
        val deviceKey = credentials.getDeviceKey() ?: run {
            Log.w("MqttDeviceClient", "No deviceKey — skipping connect")
            return
        }
        val host = "203.0.113.10".trim()
        // Loopback or blank hosts are refused outright, and no retry follows.
        if (host == "localhost" || host == "127.0.0.1" || host.isBlank()) {
            Log.e(
                "MqttDeviceClient",
                "MQTT_HOST is '$host' — refusing to connect to localhost in production. " +
                    "Set lumina.mqttHost in local.properties or CI secrets.",
            )
            return
        }

        Log.i("MqttDeviceClient", "Connecting to MQTT: $host:8883 tls=true")

        // A random 8-character suffix makes each attempt use a distinct identifier, for example
        // "lumina-dev42-1f3a9c0b".
        val clientId = "lumina-$deviceId-${UUID.randomUUID().toString().take(8)}"
        k4.b_2.h(clientId, "Client identifier")
        e3.i.a(clientId, "Client identifier")
        e3.i.b(clientId, "Client identifier")
        val identifier = e3.a_2(clientId)
        k4.b_2.f(host, "Server host")
        k4.b_2.k(8883, "Server port")
        val transportConfig = w2.f_2.b
        // Literal IP addresses are used directly, anything else stays unresolved
        val addressBytes = NetUtil.createByteArrayFromIpAddressString(host)
        var addr: InetSocketAddress? = null
        if (addressBytes != null) {
            try {
                addr = InetSocketAddress(InetAddress.getByAddress(addressBytes), 8883)
            } catch (e: UnknownHostException) {
            }
        }
        // Non-literal hosts, or a literal the address bytes can't form, fall back to an unresolved
        // address on port 8883.
        if (addr == null) {
            addr = InetSocketAddress.createUnresolved(host, 8883)
        }
        val serverConfig = w2.g_2(addr, transportConfig)
        val clientConfig = w2.c_2(identifier, serverConfig)
        val rxClient = d_2(29, clientConfig)
        val mqtt = d_2(28, rxClient)
        // Stored before the connect is sent so ConnectCallback and publishProgress can use it.
        mqttClient = mqtt

        // Incoming publishes are delivered on the client's scheduler
        val publishCallback = g3.a_2(1, this)
        val publishes = g6.k_2(clientConfig)
        val scheduler = w2.e_2.c.b
        val bufferSize = y5.b_2.e
        d6.a_2.a(scheduler, "scheduler is null")
        d6.a_2.b(bufferSize, "bufferSize")
        // The publish stream is wired before the connect is sent.
        g6.j_2(publishes, scheduler, bufferSize).a(w2.b_2(publishCallback))

        // Session kept for an hour; the retained will marks the device offline
        val connectBuilder = j.k_2(w2.a_2(1, mqtt))
        connectBuilder.a = false
        k4.b_2.j(3600L)
        connectBuilder.b = 3600L
        // The 60 s keep alive matches the value passed to the connect message below.
        k4.b_2.k(60, "Keep alive")
        val username = e3.i.g(deviceId, "Username")
        val password = a.a_2.f(deviceKey.toByteArray(Charsets.UTF_8), "Password")
        val simpleAuth = t3.c_2(username, password)
        k4.b_2.g(simpleAuth, t3.c_2::class.java, "Simple auth")
        connectBuilder.c = simpleAuth
        // The will uses the same status topic and QoS as the online publish, and is retained so an
        // unexpected drop leaves "offline" as the last state.
        val willBuilder = y3.c_2(w2.a_2(2, connectBuilder)).b(topicFor("status")) as y3.c_2
        willBuilder.b =
            a.a_2.f("""{"online":false,"deviceId":"$deviceId"}""".toByteArray(Charsets.UTF_8), "Payload")
        willBuilder.c = n4.a_2.AT_LEAST_ONCE
        willBuilder.d = true
        val willApplier = willBuilder.h
        k4.b_2.h(willBuilder.a, "Topic")
        val connectParams =
            willApplier.apply(
                y3.j_2(
                    willBuilder.a,
                    willBuilder.b,
                    willBuilder.c,
                    willBuilder.d,
                    willBuilder.e,
                    null,
                    null,
                    null,
                    null,
                    willBuilder.f,
                    willBuilder.g,
                ),
            ) as j.k_2
        val send = connectParams.f as w2.a_2
        val future =
            send.apply(
                u3.a_2(
                    60,
                    connectParams.a,
                    connectParams.b,
                    u3.b_2.h,
                    connectParams.c as t3.c_2,
                    connectParams.d as y3.j_2,
                    connectParams.e as e3.g_2,
                ),
            ) as CompletableFuture<v3.a_2?>
        // One callback handles both outcomes: a retry on error, otherwise subscribes and the
        // online status.
        future.whenComplete(ConnectCallback(this, deviceId))
    }

    /**
     * If the device id is null the topic contains "null". The connect path only reaches here after
     * checking it.
     */
    fun topicFor(suffix: String) = "lumina/devices/${credentials.getDeviceId()}/$suffix"
}
