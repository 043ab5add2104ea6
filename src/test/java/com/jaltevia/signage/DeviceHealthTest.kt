/*
 * Drives a PlaybackEngine against a MockWebServer under Robolectric, checking the health agent's
 * per-zone assessment, the heartbeat that carries its status and applies the server's answer, and
 * the watchdog's failure and stall handling. setUp builds a manifest with one window spanning an
 * hour either side of now and four zones. Requests are dispatched by path: the manifest with a
 * switchable status code and a poll counter, the heartbeat with its body captured, one image
 * asset, and 404 for everything else. The engine then renders into an activity's FrameLayout.
 * Blocking calls go through offMain so the main looper keeps running. Both tests touch shared
 * state on DeviceHealthAgent and DeviceHealthWatchdog, so the order of steps matters.
 */
package com.jaltevia.signage

import android.widget.FrameLayout
import app.device.MaintenanceHandler
import app.download.AssetIndex
import app.download.AssetManager
import app.health.DeviceHealthAgent
import app.manifest.ManifestStore
import heartbeat.HeartbeatManager
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import status.DeviceStatus
import status.StatusLight

/** The health agent, the heartbeat that carries its status and the watchdog, over a running zone layout. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class DeviceHealthTest {
    private val server = MockWebServer()
    private val manifestPolls = AtomicInteger()
    /**
     * Volatile because the dispatcher reads it on MockWebServer's thread while the test changes it
     * between polls.
     */
    @Volatile private var manifestStatus = 200
    /**
     * Written on the dispatcher thread by each heartbeat request and read afterwards by the test
     * thread.
     */
    @Volatile private var heartbeat: JSONObject? = null
    private lateinit var engine: PlaybackEngine
    private lateinit var settings: DeviceSettings
    private lateinit var manifest: String

    @Before
    fun setUp() {
        val now = Instant.now()
        // The window runs from now−3600 s to now+3600 s, so it is current when applied. The "img"
        // zone names an asset absent from "assets", while "pl" plays a1, which is served as
        // /one.png.
        manifest = """{"manifestVersion":4,"publishId":"pub-4","deviceId":"dev-1","generatedAt":"x","validFrom":"x","hash":"hz",
          "windows":[{"id":"w","start":"${now.minusSeconds(3600)}","end":"${now.plusSeconds(3600)}","loop":true,"items":[],
            "zones":[{"id":"clock","type":"clock","x":0,"y":0,"w":960,"h":540,"config":{"format":"HH:mm"}},
                     {"id":"text","type":"text","x":960,"y":0,"w":960,"h":540,"config":{"content":"Lobby"}},
                     {"id":"img","type":"image","x":0,"y":540,"w":1920,"h":540,"assetId":"nope"},
                     {"id":"pl","type":"playlist","x":0,"y":540,"w":960,"h":540,"assetIds":["a1"]}]}],
          "assets":[{"assetId":"a1","uri":"SERVER/one.png","mimeType":"image/png"}]}"""
        val png = smallPng()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/device/dev-1/manifest/active" -> {
                    manifestPolls.incrementAndGet()
                    MockResponse().setResponseCode(manifestStatus).setBody(manifest)
                }
                "/api/devices/dev-1/heartbeat" -> {
                    heartbeat = JSONObject(request.body.readUtf8())
                    // The heartbeat answer whose values the first test expects to find in
                    // DeviceSettings: portrait lock, a 1280×720 canvas and the custom log
                    // settings.
                    MockResponse().setBody("""{"nextHeartbeatMs":20000,"orientationLock":"portrait","canvasWidth":1280,"canvasHeight":720,
                        "logSettings":{"scope":"custom","customTags":"Kiosk","retentionHours":0,"storageCapMb":5,"uploadSchedule":"hourly"}}""")
                }
                "/one.png" -> MockResponse().setBody(okio.Buffer().write(png))
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // The server's URL is known only after start(); since the dispatcher reads the manifest
        // field on each request, it serves the rewritten text.
        manifest = manifest.replace("SERVER", server.url("/").toString().trimEnd('/'))
        Constants.BASE_URL = server.url("/").toString().trimEnd('/')
        val activity = startMainActivity()
        Robolectric.buildService(ScreenCaptureService::class.java).create()
        val ctx = activity.applicationContext
        val credentials = CredentialsRepository(ctx)
        // Committed synchronously so the credentials are stored before the engine and heartbeat
        // manager that use them are built.
        credentials.preferences!!.edit().putString("device_id", "dev-1").putString("device_key", "key-1").commit()
        settings = DeviceSettings(ctx)
        val store = ManifestStore(ctx)
        val assetIndex = AssetIndex(ctx)
        engine = PlaybackEngine(ctx, store, AssetManager(ctx, store, null, null, assetIndex, null, null),
            HeartbeatManager(ctx, credentials, settings), credentials, settings, assetIndex)
        engine.container = FrameLayout(activity).also { activity.setContentView(it) }
        engine.deviceId = "dev-1"
    }

    @After
    fun tearDown() {
        engine.stop2(0L)
        server.shutdown()
    }

    /** Runs [block] off the main thread while the main looper runs, as on a device. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> offMain(block: suspend () -> T): T {
        // getCompleted is experimental API, hence the opt-in; if block threw, getCompleted
        // rethrows that exception on the test thread.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        waitFor { result.isCompleted }
        return result.getCompleted()
    }

    private fun waitFor(done: () -> Boolean) = com.jaltevia.signage.waitFor(done = done)

    /**
     * Sets the static settleFromMs field through reflection (setLong with a null target) to 16 s
     * ago, just past the 15 s settle window the test describes, so the next assessment is not
     * skipped as settling.
     */
    private fun backdateSettle() =
        DeviceHealthAgent::class.java.getDeclaredField("settleFromMs").apply { isAccessible = true }
            .setLong(null, System.currentTimeMillis() - 16_000L)

    @Test
    fun healthTickOverRunningZonesGoesOutWithTheNextHeartbeatWhoseAnswerIsApplied() {
        // The manifest as the publish switch hands it on once its assets are in.
        engine.applyManifest(manifest.parseManifest())
        // Waits for both the clock and text zones in the layout and for a playlist render, so the
        // agent assesses zones that are actually running.
        waitFor { engine.activeEngine?.zoneLayout?.zones?.keys?.containsAll(listOf("clock", "text")) == true }
        waitFor { (engine.activeEngine?.playlistZones?.get("pl")?.lastRenderedAt ?: 0L) > 0L }

        // Started as App's background jobs start it: the first tick falls in the settle window.
        val loop = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val startedAt = System.currentTimeMillis()
        try {
            DeviceHealthAgent.start(engine.container.context, engine, loop)
            // Requires an assessment stamped at or after startedAt, so a status left over from an
            // earlier run cannot satisfy the wait.
            waitFor { DeviceHealthAgent.lastStatusJson?.let { it.optLong("lastAssessmentAt") >= startedAt } == true }
            assertEquals("post_transition_settle", DeviceHealthAgent.lastStatusJson!!.optString("skippedReason"))
        } finally {
            loop.cancel()
        }

        // 15 s on: the screen is captured and each zone checked, the playlist zone too; an image zone has no check.
        backdateSettle()
        offMain { DeviceHealthAgent.assessDevice() }
        val status = DeviceHealthAgent.lastStatusJson!!
        assertTrue(!status.has("skippedReason"))
        val zones = status.getJSONArray("currentZoneStatus")
        // Expected in manifest order; the image zone reports skipped because it has no check.
        assertEquals(listOf("clock:healthy", "text:healthy", "img:skipped", "pl:healthy"),
            (0 until zones.length()).map { zones.getJSONObject(it).let { z -> z.getString("zoneId") + ":" + z.getString("status") } })

        // The next heartbeat carries that status; its answer sets lock, canvas and log settings.
        assertEquals(20_000L, offMain { engine.heartbeatHelper.sendHeartbeat() })
        // Comparing string forms means the heartbeat's healthAgent object must match the last
        // status exactly, key order included.
        assertEquals(status.toString(), heartbeat!!.getJSONObject("healthAgent").toString())
        assertEquals("portrait", settings.orientationLock)
        assertEquals(listOf(1280, 720), listOf(settings.prefs.getInt(settings.canvasWidthKey, 0), settings.prefs.getInt(settings.canvasHeightKey, 0)))
        assertEquals(LogSettings(1, 5, "custom", "Kiosk", "hourly"), settings.logSettings)

        // Maintenance "screen", as MaintenanceHandler stores it, pauses the checks until cleared.
        val maintenance = MaintenanceHandler(engine.container.context, settings) { engine }
        maintenance.setMaintenanceMode(JSONObject().put("behavior", "screen"))
        offMain { DeviceHealthAgent.assessDevice() }
        assertEquals("maintenance_screen", DeviceHealthAgent.lastStatusJson!!.optString("skippedReason"))
        maintenance.clearMaintenanceMode()
        // With maintenance cleared, a DOWNLOADING state gives the skip reason
        // "device_state=DOWNLOADING"; IDLE is restored afterwards so the state does not carry
        // over.
        StatusLight.update(DeviceStatus.DOWNLOADING, "test")
        offMain { DeviceHealthAgent.assessDevice() }
        assertEquals("device_state=DOWNLOADING", DeviceHealthAgent.lastStatusJson!!.optString("skippedReason"))
        StatusLight.update(DeviceStatus.IDLE, "test")
    }

    @Test
    fun stalledManifestIsRefreshedAndFiveFailedPollsTakeTheRestartPath() {
        DeviceHealthWatchdog.appContext = engine.container.context
        DeviceHealthWatchdog.engine = engine

        // A poll that reaches the backend marks the content in sync; each failed one counts.
        manifestStatus = 304
        // Zeroed first, so the recency check after the poll proves that the 304 poll itself set
        // it.
        DeviceHealthWatchdog.lastCheckMillis = 0L
        runBlocking { engine.pollManifest(Constants.BASE_URL, "dev-1") }
        assertTrue(System.currentTimeMillis() - DeviceHealthWatchdog.lastCheckMillis < 5_000L)
        manifestStatus = 500
        repeat(5) { runBlocking { engine.pollManifest(Constants.BASE_URL, "dev-1") } }
        assertEquals(5, DeviceHealthWatchdog.consecutiveFailures)

        // Five failures: the restart path refreshes the engine at once (a new poll) and starts the count again.
        var polls = manifestPolls.get()
        DeviceHealthWatchdog.checkHealth()
        assertTrue(DeviceHealthWatchdog.events.last() == "app_restart: 5_consecutive_failures")
        waitFor { manifestPolls.get() > polls }

        // No sync for 16 minutes: a stall, recorded with the health summary, and a refresh.
        DeviceHealthWatchdog.consecutiveFailures = 0
        manifestStatus = 304
        // 16 minutes back is past the 15-minute limit, and the event text reads "16min".
        DeviceHealthWatchdog.lastCheckMillis = System.currentTimeMillis() - 16 * 60_000L
        polls = manifestPolls.get()
        DeviceHealthWatchdog.checkHealth()
        assertTrue(DeviceHealthWatchdog.events.last(), DeviceHealthWatchdog.events.last().startsWith("manifest_stall_recovery: 16min | mem="))
        waitFor { manifestPolls.get() > polls }
        // Within 15 minutes of the last sync nothing more is done.
        val last = DeviceHealthWatchdog.events.last()
        DeviceHealthWatchdog.checkHealth()
        // assertSame checks identity, so even an equal new event string would fail; the refresh
        // poll above brought the last sync back within 15 minutes.
        assertSame(last, DeviceHealthWatchdog.events.last())
    }
}
