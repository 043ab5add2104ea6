/*
 * Checks that a WebSocketConnection opened against a MockWebServer upgrade passes only the pushed
 * command to its onCommand callback, and that stop() ends the link with a normal close. Setup
 * writes a device id and key into DeviceCredentials' preferences and hands them to
 * HttpClientProvider before reset is called, so the request the server records carries the id
 * header. On open, the server-side listener sends a handshake, a keep-alive and one command. The
 * test polls lists that OkHttp threads fill in.
 */
package com.jaltevia.signage

import com.jaltevia.signage.network.HttpClientProvider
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The WebSocket push channel (MockWebServer) delivering a command to the listener the service sets. */
@RunWith(RobolectricTestRunner::class)
class CommandTransportTest {
    private lateinit var credentials: DeviceCredentials
    /**
     * Handed to the connection as its scope and cancelled in tearDown, so work launched on it does
     * not outlive the test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Before
    fun setUp() {
        App.appContext = RuntimeEnvironment.getApplication()
        credentials = DeviceCredentials(App.appContext)
        // commit() writes synchronously, so the id and key are stored before the connection is
        // built.
        credentials.preferences!!.edit().putString("device_id", "dev-1").putString("device_key", "key-1").commit()
        HttpClientProvider.credentials = credentials
        HttpClientProvider.reset()
    }

    @After
    fun tearDown() = scope.cancel()

    /**
     * Polls every 50 ms for up to 10 s; when time runs out, check throws IllegalStateException,
     * e.g. "timed out waiting for the pushed command".
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    @Test
    fun webSocketPushReachesOnCommandAndStopEndsTheLink() {
        val server = MockWebServer()
        // Copy-on-write lists because OkHttp's callbacks add to them on its own threads while the
        // test thread reads them.
        val fromServer = CopyOnWriteArrayList<WebSocket>()
        val closeCodes = CopyOnWriteArrayList<Int>()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                fromServer.add(webSocket)
                webSocket.send("""{"type":"connected"}""")
                webSocket.send("""{"type":"ping"}""")
                webSocket.send("""{"type":"set_volume","id":"c-ws","value":40}""")
            }

            // Records the code the client closed with and answers with 1000 to finish the close
            // handshake, so closeCodes should end up as exactly [1000].
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                closeCodes.add(code)
                webSocket.close(1000, null)
            }
        }))
        server.start()
        // The trailing slash is trimmed so the connection's path joins cleanly; the recorded
        // request path is asserted to be "/ws".
        Constants.BASE_URL = server.url("/").toString().trimEnd('/')
        try {
            val ws = WebSocketConnection(credentials, DeviceSettings(App.appContext))
            ws.context = App.appContext
            ws.scope = scope
            val commands = CopyOnWriteArrayList<Pair<Any?, Any?>>()
            ws.onCommand = { type, msg -> commands.add(type to msg) }
            ws.start()
            waitFor("the pushed command") { commands.isNotEmpty() }
            // takeRequest returns null on timeout, and !! turns that into a test failure.
            val request = server.takeRequest(5, TimeUnit.SECONDS)!!
            assertEquals("/ws", request.path)
            assertEquals("dev-1", request.getHeader("x-device-id"))
            // The pause lets any late frames arrive, so a count of 1 shows the first two messages
            // were dropped rather than still in flight.
            Thread.sleep(200)
            // The handshake and the keep-alive without an id are not commands.
            assertEquals(1, commands.size)
            assertEquals("set_volume", commands[0].first)
            assertEquals("c-ws", (commands[0].second as JSONObject).getString("id"))
            assertEquals(ConnectionState.CONNECTED, ws.state)

            // State and isActive are asserted right after stop(), but the server sees the close
            // asynchronously, hence the waitFor below.
            ws.stop()
            assertFalse(ws.isActive())
            assertEquals(ConnectionState.DISCONNECTED, ws.state)
            waitFor("the normal close") { closeCodes == listOf(1000) }
        } finally {
            server.shutdown()
        }
    }
}
