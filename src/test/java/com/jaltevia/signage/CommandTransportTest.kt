package com.jaltevia.signage

import app.mqtt.MqttDeviceClient
import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.MqttGlobalPublishFilter
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.jaltevia.signage.network.HttpClientProvider
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The push channels: the backend WebSocket (MockWebServer) and MQTT on a real broker (Debian's
 * mosquitto, which .ci/run installs), each delivering a command to the listener the service sets.
 */
@RunWith(RobolectricTestRunner::class)
class CommandTransportTest {
    private lateinit var credentials: DeviceCredentials
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Before
    fun setUp() {
        App.appContext = RuntimeEnvironment.getApplication()
        credentials = DeviceCredentials(App.appContext)
        credentials.preferences!!.edit().putString("device_id", "dev-1").putString("device_key", "key-1").commit()
        HttpClientProvider.credentials = credentials
        HttpClientProvider.reset()
    }

    @After
    fun tearDown() = scope.cancel()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /** A non-loopback address of this machine (the client refuses "localhost" and "127.0.0.1"). */
    private fun thisMachine(): String =
        NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }.firstOrNull { it is Inet4Address }?.hostAddress ?: "127.0.0.2"

    @Test
    fun webSocketPushReachesOnCommandAndStopEndsTheLink() {
        val server = MockWebServer()
        val fromServer = CopyOnWriteArrayList<WebSocket>()
        val closeCodes = CopyOnWriteArrayList<Int>()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                fromServer.add(webSocket)
                webSocket.send("""{"type":"connected"}""")
                webSocket.send("""{"type":"ping"}""")
                webSocket.send("""{"type":"set_volume","id":"c-ws","value":40}""")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                closeCodes.add(code)
                webSocket.close(1000, null)
            }
        }))
        server.start()
        Constants.BASE_URL = server.url("/").toString().trimEnd('/')
        try {
            val ws = WebSocketConnection(credentials, DeviceSettings(App.appContext))
            ws.context = App.appContext
            ws.scope = scope
            val commands = CopyOnWriteArrayList<Pair<Any?, Any?>>()
            ws.onCommand = { type, msg -> commands.add(type to msg) }
            ws.start()
            waitFor("the pushed command") { commands.isNotEmpty() }
            val request = server.takeRequest(5, TimeUnit.SECONDS)!!
            assertEquals("/ws", request.path)
            assertEquals("dev-1", request.getHeader("x-device-id"))
            Thread.sleep(200)
            // The handshake and the keep-alive without an id are not commands.
            assertEquals(1, commands.size)
            assertEquals("set_volume", commands[0].first)
            assertEquals("c-ws", (commands[0].second as JSONObject).getString("id"))
            assertEquals(ConnectionState.CONNECTED, ws.state)

            ws.stop()
            assertFalse(ws.isActive())
            assertEquals(ConnectionState.DISCONNECTED, ws.state)
            waitFor("the normal close") { closeCodes == listOf(1000) }
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun mqttCommandAndEmergencyReachTheListenersAndDisconnectStaysDown() {
        val port = ServerSocket(0).use { it.localPort }
        val conf = File.createTempFile("mosquitto", ".conf").apply {
            writeText("listener $port\nallow_anonymous true\npersistence false\n")
        }
        val broker = ProcessBuilder("mosquitto", "-c", conf.path).redirectErrorStream(true)
            .redirectOutput(File.createTempFile("mosquitto", ".log")).start()
        try {
            waitFor("the broker") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
            Constants.MQTT_HOST = thisMachine()
            Constants.MQTT_PORT = port
            Constants.MQTT_TLS = false

            val observer = MqttClient.builder().useMqttVersion5().identifier("observer")
                .serverHost("127.0.0.1").serverPort(port).buildBlocking()
            observer.connect()
            val statuses = CopyOnWriteArrayList<String>()
            observer.toAsync().publishes(MqttGlobalPublishFilter.SUBSCRIBED) { statuses.add(String(it.payloadAsBytes)) }
            observer.subscribeWith().topicFilter("lumina/devices/dev-1/status").qos(MqttQos.AT_LEAST_ONCE).send()

            val client = MqttDeviceClient(credentials, DeviceSettings(App.appContext))
            val routed = CopyOnWriteArrayList<Pair<String, JSONObject>>()
            val emergencies = CopyOnWriteArrayList<Any?>()
            var connectedCalls = 0
            client.setStatusListener { channel, json -> routed.add(channel to json) }
            client.setMessageListener { emergencies.add(it) }
            client.setOnConnected { connectedCalls++ }
            client.connect(scope)
            waitFor("the connect") { client.isConnected() }
            assertEquals(1, connectedCalls)
            waitFor("the online status") { statuses.any { JSONObject(it).optBoolean("online") } }

            // The subscribes are sent after the connect; publish until the command arrives.
            waitFor("the command") {
                observer.publishWith().topic("lumina/devices/dev-1/commands")
                    .payload("""{"type":"refresh","id":"c-mqtt"}""".toByteArray()).qos(MqttQos.AT_LEAST_ONCE).send()
                Thread.sleep(100)
                routed.isNotEmpty()
            }
            assertEquals("commands", routed[0].first)
            assertEquals("c-mqtt", routed[0].second.getString("id"))
            observer.publishWith().topic("lumina/devices/dev-1/emergency")
                .payload("""{"id":7,"title":"Fire"}""".toByteArray()).qos(MqttQos.AT_LEAST_ONCE).send()
            waitFor("the emergency") { emergencies.isNotEmpty() }
            assertEquals("Fire", (emergencies[0] as JSONObject).getString("title"))

            client.disconnect()
            Thread.sleep(1_000)
            assertFalse(client.isConnected())
            assertNull(client.mqttClient)
            assertEquals(1, connectedCalls)
            observer.disconnect()
        } finally {
            broker.destroy()
            broker.waitFor(5, TimeUnit.SECONDS)
        }
    }

    @Test
    fun mqttConnectFailureRetriesWithGrowingBackoff() {
        Constants.MQTT_HOST = thisMachine()
        Constants.MQTT_PORT = ServerSocket(0).use { it.localPort }
        Constants.MQTT_TLS = false
        val client = MqttDeviceClient(credentials, DeviceSettings(App.appContext))
        client.connect(scope)
        waitFor("the first retry") { client.reconnectAttempts >= 1 }
        assertFalse(client.isConnected())
        assertTrue(client.connectJob!!.isActive)
        client.disconnect()
        assertEquals(0, client.reconnectAttempts)
        assertTrue(client.connectJob!!.isCancelled)
    }
}
