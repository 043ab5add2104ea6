/*
 * Starts the real App under Robolectric and drives MainActivity, PairingActivity and
 * DeviceCommandService against a MockWebServer. The dispatcher logs each request as "method path
 * Authorization" into requests; tests poll that log through waitFor, which idles the main looper
 * so callbacks posted from network threads run. Pairing succeeds only for the code 123456, command
 * polls get an empty list, the WebSocket upgrade greets with a connected message, and every other
 * path gets 204. setUp points Constants.BASE_URL at the server before any component is built.
 */
package com.jaltevia.signage

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import worker.LuminaWorkerFactory

/** The app as Android starts it from its manifest: App and its DI graph, then each component. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val server = MockWebServer()
    /**
     * Copy-on-write because the dispatcher appends from server threads while the test thread reads
     * the list and prints it on timeout.
     */
    private val requests = CopyOnWriteArrayList<String>()
    private val app = RuntimeEnvironment.getApplication() as App

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // A request without the header records the text null in the last field.
                requests.add("${request.method} ${request.path} ${request.getHeader("Authorization")}")
                return when {
                    request.path == "/ws" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send("""{"type":"connected"}""") }
                        // Answering the peer's close with code 1000 completes the close handshake
                        // from the server side.
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                    })
                    // Only a body containing 123456 pairs; any other code gets 404, which the
                    // first test expects to read as Activation failed (404).
                    request.path == "/api/devices/activate" ->
                        if (request.body.readUtf8().contains("123456")) MockResponse().setBody("""{"deviceId":"dev-1","deviceKey":"key-1"}""")
                        else MockResponse().setResponseCode(404).setBody("""{"error":"invalid pairing code"}""")
                    request.path!!.endsWith("/commands") -> MockResponse().setBody("[]")
                    else -> MockResponse().setResponseCode(204)
                }
            }
        }
        server.start()
        // trimEnd drops the slash that server.url adds, so paths appended with a leading slash do
        // not double it.
        Constants.BASE_URL = server.url("/").toString().trimEnd('/')
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * On each round it idles the main looper so posted callbacks run, then sleeps 20 ms; after 10
     * s it fails with every request seen so far.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: $requests" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun pair() {
        // commit rather than apply writes synchronously, so the keys are stored before any
        // component reads them.
        DeviceCredentials(app).preferences!!.edit().putString("device_id", "dev-1").putString("device_key", "key-1").commit()
    }

    @Test
    fun firstLaunchShowsPairingWhichRefusesAnEmptyOrUnknownCodeAndPairsWithAGoodOne() {
        assertTrue(app.workManagerConfiguration.workerFactory is LuminaWorkerFactory)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // While unpaired, MainActivity finishes itself at once and starts PairingActivity.
        assertTrue(main.isFinishing)
        val toPairing = shadowOf(app).nextStartedActivity
        assertEquals(PairingActivity::class.java.name, toPairing.component!!.className)

        val pairing = Robolectric.buildActivity(PairingActivity::class.java, toPairing).setup().get()
        pairing.pairButton.performClick()
        // Clicking with an empty field shows the pairing_code_empty string.
        assertEquals(app.getString(R.string.pairing_code_empty), pairing.statusView.text.toString())

        pairing.codeField.setText("999999")
        pairing.pairButton.performClick()
        // The button is enabled again once the refused request has been answered, which marks the
        // end of the attempt.
        waitFor("the refusal") { pairing.pairButton.isEnabled }
        assertEquals("Pairing failed: Activation failed (404)", pairing.statusView.text.toString())

        pairing.codeField.setText("123456")
        pairing.pairButton.performClick()
        waitFor("pairing") { pairing.isFinishing }
        assertTrue(pairing.credentials.isPaired())
        // A successful pairing stores the credentials, finishes the pairing screen and starts
        // MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun pairedLaunchHandsTheScreenToTheEngineWiresItsCallbacksAndStartsTheCommandCaptureAndLocationServices() {
        pair()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // The three services start in this order and are read one by one from the shadow's queue.
        assertEquals(listOf(DeviceCommandService::class.java, ScreenCaptureService::class.java, LocationService::class.java).map { it.name },
            List(3) { shadowOf(app).nextStartedService.component!!.className })
        val root = main.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0)
        assertSame(root, main.playbackEngine.container)
        // The manifest poll carries the stored id in its path and the stored key as a Bearer
        // token.
        waitFor("the manifest poll") { requests.any { it.startsWith("GET /api/device/dev-1/manifest/active Bearer key-1") } }

        ProgressNotifier.notifyListeners(40)
        // A progress of 40 becomes a window brightness of 0.4.
        assertEquals(0.4f, main.window.attributes.screenBrightness, 0.001f)
        OrientationRunnable(main.playbackEngine, "portrait", 0).run()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)

        controller.destroy()
        ProgressNotifier.notifyListeners(80)
        // After destroy, the listener no longer changes the window, so brightness stays at 0.4
        // instead of becoming 0.8.
        assertEquals(0.4f, main.window.attributes.screenBrightness, 0.001f)
    }

    @Test
    fun commandServiceStartedByTheGraphConnectsItsWebSocketAndPollsWithTheDeviceKey() {
        pair()
        // Only onCreate runs, so the socket connection and the poll must come from it alone.
        val controller = Robolectric.buildService(DeviceCommandService::class.java).create()
        try {
            waitFor("the socket and the poll") {
                // Both the upgrade and the poll must carry the key from pair() as a Bearer token.
                requests.any { it == "GET /ws Bearer key-1" } && requests.any { it == "GET /api/devices/dev-1/commands Bearer key-1" }
            }
        } finally {
            // destroy sits in finally so the service is torn down even when the wait times out.
            controller.destroy()
        }
    }
}
