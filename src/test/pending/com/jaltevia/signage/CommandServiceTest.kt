package com.jaltevia.signage

// Draft (issue 8): runs once DeviceCommandService, CommandBus and their chain compile
// (PlaybackEngine/RenderEngine from issue 5, EmergencyManager/Override from issue 9, logging and
// DeviceHealthWatchdog from issue 10, App + the DI graph from issue 12). Lead: put it in
// src/test/java/com/jaltevia/signage/ then. Needs mosquitto (.ci/run installs it).

import android.content.Context
import android.media.AudioManager
import com.jaltevia.signage.cache.LuminaDatabase
import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.datatypes.MqttQos
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** Commands from the WebSocket, the poll and MQTT, through the service as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class CommandServiceTest {
    private val server = MockWebServer()
    private val acks = CopyOnWriteArrayList<String>()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    @Volatile private var polled = """[{"id":"c-poll","type":"set_maintenance_mode","behavior":"screen","note":"Back soon"}]"""

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                return when {
                    path == "/ws" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) { sockets.add(webSocket) }
                    })
                    path.endsWith("/commands") -> MockResponse().setBody(polled).also { polled = "[]" }
                    path.endsWith("/ack") -> MockResponse().also { acks.add(path.split("/").dropLast(1).last()) }
                    else -> MockResponse().setBody("{}")
                }
            }
        }
        server.start()
        Constants.BASE_URL = server.url("/").toString().trimEnd('/')
        val app = RuntimeEnvironment.getApplication()
        DeviceCredentials(app).preferences!!.edit().putString("device_id", "dev-1").putString("device_key", "key-1").commit()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun dao() = LuminaDatabase.getInstance(RuntimeEnvironment.getApplication()).commandQueueDao()

    @Test
    fun pushedAndPolledCommandsRunOnceAndAreAcked() = runBlocking {
        Constants.TRANSPORT = "http"
        val service = Robolectric.buildService(DeviceCommandService::class.java).create().get()
        val app = RuntimeEnvironment.getApplication()
        // Poll: maintenance overlay broadcast, then acked.
        waitFor("the polled command") { "c-poll" in acks }
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.jaltevia.signage.SHOW_MAINTENANCE_OVERLAY" && it.getStringExtra("note") == "Back soon" })

        // WebSocket push, twice with the same id: runs once.
        waitFor("the socket") { sockets.isNotEmpty() }
        repeat(2) { sockets[0].send("""{"type":"set_volume","id":"c-ws","value":40}""") }
        sockets[0].send("""{"type":"set_date_format","id":"c-date","value":"YYYY-MM-DD"}""")
        waitFor("the pushed commands") { "c-date" in acks }
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertEquals((0.4f * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).toInt(), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(1, acks.count { it == "c-ws" })
        assertEquals(1, dao().getPendingAcks().size + dao().getByCategory("display").count { it.serverId == "c-ws" && it.attemptCount == 1 })

        // Unknown type: fatal FAILED, the next command still runs.
        sockets[0].send("""{"commands":[{"type":"warp_drive","id":"c-unk"},{"type":"clear_template_cache","id":"c-cache"}]}""")
        waitFor("the command after the unknown one") { "c-cache" in acks }
        val unknown = dao().getByCategory("system").single { it.serverId == "c-unk" }
        assertEquals("FAILED", unknown.status)
        assertTrue(unknown.isFatal)

        // A failing command is retried while attempts remain, then stays FAILED.
        sockets[0].send("""{"type":"set_volume","id":"c-bad","value":"loud"}""")
        waitFor("the first failure") { dao().getRetryable(Long.MAX_VALUE).any { it.serverId == "c-bad" } }
        while (true) {
            val retry = dao().getRetryable(Long.MAX_VALUE).filter { it.serverId == "c-bad" }
            if (retry.isEmpty()) break
            retry.forEach { service.bus.executeCommand(it) }
        }
        val bad = dao().getByCategory("display").single { it.serverId == "c-bad" }
        assertEquals("FAILED", bad.status)
        assertEquals(bad.maxRetries, bad.attemptCount)
        assertTrue("c-bad" !in acks)
    }

    @Test
    fun mqttCommandRunsAndIsAcked() {
        val port = ServerSocket(0).use { it.localPort }
        val conf = File.createTempFile("mosquitto", ".conf").apply { writeText("listener $port\nallow_anonymous true\npersistence false\n") }
        val broker = ProcessBuilder("mosquitto", "-c", conf.path).redirectErrorStream(true)
            .redirectOutput(File.createTempFile("mosquitto", ".log")).start()
        try {
            waitFor("the broker") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
            Constants.TRANSPORT = "mqtt"
            Constants.MQTT_HOST = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }.firstOrNull { it is Inet4Address }?.hostAddress ?: "127.0.0.2"
            Constants.MQTT_PORT = port
            Constants.MQTT_TLS = false
            val service = Robolectric.buildService(DeviceCommandService::class.java).create().get()
            waitFor("the broker link") { service.deviceTransport.isConnected() }
            val publisher = MqttClient.builder().useMqttVersion5().serverHost("127.0.0.1").serverPort(port).buildBlocking()
            publisher.connect()
            waitFor("the mqtt command") {
                publisher.publishWith().topic("lumina/devices/dev-1/commands")
                    .payload("""{"type":"mute","id":"c-mqtt"}""".toByteArray()).qos(MqttQos.AT_LEAST_ONCE).send()
                Thread.sleep(200)
                "c-mqtt" in acks
            }
            val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
            assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
            publisher.disconnect()
        } finally {
            broker.destroy()
            broker.waitFor(5, TimeUnit.SECONDS)
        }
    }
}
