/*
 * Drives ZoneRenderEngine and ZoneHost2 against a MockWebServer, checking where zones land on
 * screen, what they show and what health they report. setUp points Constants.BASE_URL at the
 * server and sets a 1920x1080 canvas on a 1280x720 screen, so every rectangle is scaled by 2/3. A
 * layout is applied by posting p_2 with its zone list to the engine's handler and then idling the
 * main looper. Zones that depend on the network are then polled with waitFor until their health
 * settles. The dispatcher records every request path, so the tests can check how feed and weather
 * URLs were encoded.
 */
package app.render

import android.os.Looper
import android.view.Gravity
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextClock
import android.widget.TextView
import androidx.media3.common.p_2
import androidx.media3.ui.PlayerView
import app.download.AssetIndex
import app.health.HealthState
import app.manifest.ManifestAsset
import app.manifest.ManifestZone
import app.manifest.ZoneType
import app.zone.MarqueeView
import app.zone.RssZone
import app.zone.WeatherZone
import com.jaltevia.signage.Constants
import com.jaltevia.signage.MainActivity
import com.jaltevia.signage.smallPng
import kotlinx.coroutines.MainScope
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", application = com.jaltevia.signage.TestApp::class)
class ZoneLayoutTest {
    private val server = MockWebServer()
    /**
     * Filled from MockWebServer's own threads while the test reads it, hence the synchronized add.
     */
    private val requests = mutableListOf<String>()
    private lateinit var activity: MainActivity
    private lateinit var container: FrameLayout

    @Before
    fun setUp() {
        val png = smallPng()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                synchronized(requests) { requests.add(path) }
                return when {
                    // The broken feed answers 500, which the RSS zone is expected to report as
                    // fetch_failed_http_500.
                    path.startsWith("/api/rss-enrich") && "broken" in path -> MockResponse().setResponseCode(500)
                    // Two real titles around a whitespace-only one, which the zone is expected to
                    // drop.
                    path.startsWith("/api/rss-enrich") ->
                        MockResponse().setBody("""{"items":[{"title":"Harbour reopens"},{"title":" "},{"title":"Rates hold"}]}""")
                    // The lat value picks the failure: an HTML body, a 503, or JSON without
                    // current weather. The config values 1, 2 and 3 must reach the query as 1.0,
                    // 2.0 and 3.0, or these would fall through to the healthy answer.
                    path.startsWith("/api/proxy/weather?lat=1.0&") -> MockResponse().setBody("<html><body>Bad gateway</body></html>")
                    path.startsWith("/api/proxy/weather?lat=2.0&") -> MockResponse().setResponseCode(503).setBody("""{"error":"upstream"}""")
                    path.startsWith("/api/proxy/weather?lat=3.0&") -> MockResponse().setBody("""{"daily":[]}""")
                    // Any other weather request gets a current temperature of 23.6.
                    path.startsWith("/api/proxy/weather") -> MockResponse().setBody("""{"current":{"temperature":23.6}}""")
                    path == "/img.png" -> MockResponse().setBody(Buffer().write(png)).setHeader("Content-Type", "image/png")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        // Zones build their API URLs from this base, so feed and weather requests reach the mock
        // server.
        Constants.BASE_URL = server.url("/").toString().trimEnd('/')
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // The theme is applied to the activity before setup() creates it.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar)
        activity = controller.setup().get()
        container = FrameLayout(activity)
        activity.setContentView(container)
        // A 1920x1080 canvas shown on a 1280x720 screen: every canvas pixel is 2/3 of a screen pixel.
        ScreenMetrics.update(1280, 720, 1920, 1080, "test")
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Only the fields under test vary; x, y, w and h are canvas pixels, and the rest are the same
     * for every zone.
     */
    private fun zone(id: String, type: ZoneType, x: Int, y: Int, w: Int, h: Int, config: Map<String, Any> = emptyMap(),
                     assetId: String? = null, assetIds: List<String> = emptyList(), feedUrl: String? = null) =
        ManifestZone(id, type, "stable", x, y, w, h, 1, assetId, assetIds, feedUrl, null, 10, 100, "cut", config, 1, 0,
            emptyMap(), emptyList(), emptyList())

    /** Runs the main looper (and its animation frames) until [done] holds, letting OkHttp and Coil work. */
    private fun waitFor(done: () -> Boolean) = com.jaltevia.signage.waitFor(advanceMs = 50, done = done)

    @Test
    fun windowOfZonesRendersEachZoneInItsRectangleWithItsHealth() {
        // a1 is served by the mock server; v1 uses the reserved .invalid domain, which never
        // resolves.
        val assets = mapOf(
            "a1" to ManifestAsset("a1", server.url("/img.png").toString(), null, null, "image/png"),
            "v1" to ManifestAsset("v1", "https://cdn.invalid/clip.mp4", null, null, "video/mp4"),
        )
        // Assets are looked up in the map above, and an unknown id yields null.
        val engine = ZoneRenderEngine(activity, container, { assets[it] }, AssetIndex(activity))
        val playlists = mutableListOf<List<Any>>()
        // The engine does not render playlist zones itself; each one's id, screen rectangle and
        // item JSON come back through this callback.
        engine.onZoneFinished = { id, x, y, w, h, json -> playlists.add(listOf(id, x, y, w, h, json)) }
        // The bridge's own WebView is taken out of the container and replaced by an unattached
        // one, so the child indices below count zone views only.
        val bridge = TemplateBridge(activity, container, MainScope()).apply { container.removeView(webView); webView = WebView(activity) }
        // The bridge receives the engine's item changes, and the URL zone is loaded into its
        // WebView.
        engine.onZoneItemChanged = bridge
        val pageUrl = server.url("/page").toString()
        val zones = listOf(
            zone("img", ZoneType.IMAGE, 0, 0, 960, 540, assetId = "a1"),
            zone("clock", ZoneType.CLOCK, 960, 0, 960, 270, mapOf("format" to "HH:mm:ss")),
            zone("text", ZoneType.TEXT, 960, 270, 960, 270, mapOf("content" to "Welcome to the lobby")),
            zone("ticker", ZoneType.TICKER, 0, 990, 1920, 90, mapOf("text" to "Breaking: all systems nominal", "speed" to 240)),
            zone("news", ZoneType.NEWS, 0, 540, 960, 450, feedUrl = "https://news.invalid/feed.xml?a=1&b=2"),
            zone("weather", ZoneType.WEATHER, 960, 540, 480, 450, mapOf("lat" to 48.2, "lon" to 16.4, "unit" to "C")),
            zone("playlist", ZoneType.PLAYLIST, 1440, 540, 480, 450, assetIds = listOf("v1", "a1"),
                config = mapOf("items" to listOf(mapOf("url" to "https://cdn.invalid/clip.mp4", "duration" to 7, "volume" to 40)))),
            zone("web", ZoneType.URL, 300, 600, 600, 300, mapOf("url" to pageUrl)),
        )
        engine.attached = true
        // Posted and then run by idle(), so the whole layout is applied before the assertions.
        engine.handler.post(p_2(zones, 25, engine))
        shadowOf(Looper.getMainLooper()).idle()

        // The keys follow input order; the playlist and URL zones are handed elsewhere and get no
        // entry here.
        assertEquals(listOf("img", "clock", "text", "ticker", "news", "weather"), engine.zones.keys.toList())
        // extras keeps the full input list, including the zones that were handed on.
        assertEquals(zones, engine.extras)
        // Canvas pixels become screen pixels: the text zone at (960,270) 960x270 sits at (640,180) 640x180.
        val text = container.getChildAt(2) as TextView
        val lp = text.layoutParams as FrameLayout.LayoutParams
        // 960 × 2/3 = 640 and 270 × 2/3 = 180.
        assertEquals(listOf(640, 180, 640, 180), listOf(lp.leftMargin, lp.topMargin, lp.width, lp.height))
        assertEquals("Welcome to the lobby", text.text.toString())
        // No verticalAlign: the text sits in the middle.
        assertEquals(Gravity.CENTER_VERTICAL, text.gravity and Gravity.VERTICAL_GRAVITY_MASK)
        val clock = container.getChildAt(1) as TextClock
        assertEquals("HH:mm:ss", clock.format24Hour)
        // The clock shows the live time in the configured pattern.
        assertTrue(Regex("\\d\\d:\\d\\d:\\d\\d").matches(clock.text))

        // The ticker scrolls once it is laid out: 240 px/s on a 1920 px reference is 160 px/s here,
        // so 2 s into its loop the text has moved 320 px in from the right edge.
        val ticker = container.getChildAt(3) as MarqueeView
        // 100 ms gives the ticker time to be laid out and start its animator.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The 1920-pixel canvas width × 2/3 = 1280 screen pixels.
        assertEquals(1280, ticker.width)
        ticker.animator!!.currentPlayTime = 2_000
        // 1280 − 320 = 960: the offset counts down from the right edge as the text moves in.
        assertEquals(960f, ticker.scrollOffset, 1f)

        // Polls until the feed and weather answers are in and every rendered zone reports healthy.
        waitFor { engine.zones.values.all { it.healthStatus().status == HealthState.HEALTHY } }
        val body = (engine.zones["news"] as RssZone).body!!
        // Each feed row is a LinearLayout whose second child is the title.
        val titles = (0 until body.childCount).mapNotNull { (body.getChildAt(it) as? LinearLayout)?.getChildAt(1) as? TextView }
        assertEquals(listOf("Harbour reopens", "Rates hold"), titles.map { it.text.toString() })
        // The feed URL is sent percent-encoded as a single query parameter, with its own ?, & and
        // = escaped.
        assertTrue(requests.any { it == "/api/rss-enrich?url=https%3A%2F%2Fnews.invalid%2Ffeed.xml%3Fa%3D1%26b%3D2" })
        // lat, lon and unit are passed through as configured.
        assertTrue(requests.any { it == "/api/proxy/weather?lat=48.2&lon=16.4&unit=C" })
        val weather = container.getChildAt(5) as LinearLayout
        // 23.6 is shown rounded to 24, with a degree sign.
        assertEquals("24°", (weather.getChildAt(0) as TextView).text.toString())

        // The playlist zone is handed on with its assets and its rectangle in screen pixels.
        val playlist = playlists.single()
        // On the canvas the zone is at (1440,540), 480x450; on screen that becomes (960,360),
        // 320x300.
        assertEquals(listOf("playlist", 960, 360, 320, 300), playlist.take(5))
        val items = JSONArray(playlist[5] as String)
        // Items follow the assetIds order: v1, then a1.
        assertEquals("video/mp4", items.getJSONObject(0).getString("mimeType"))
        // The duration from the config item is passed on as a number.
        assertEquals(7.0, items.getJSONObject(0).getDouble("duration"), 0.0)
        assertEquals("image/png", items.getJSONObject(1).getString("mimeType"))

        // The URL zone drives the host WebView, sized as the zone.
        val web = bridge.webView!!
        assertEquals(pageUrl, shadowOf(web).lastLoadedUrl)
        // The canvas x of 300 becomes 200 screen pixels.
        assertEquals(200, (web.layoutParams as FrameLayout.LayoutParams).leftMargin)

        // Applying the next layout releases every zone and takes its view away.
        engine.handler.post(p_2(emptyList<ManifestZone>(), 25, engine))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, container.childCount)
        assertTrue(engine.zones.isEmpty())
    }

    @Test
    fun feedAndWeatherFailuresAreReportedAsFailing() {
        // No asset id resolves here, so the image zone has nothing to show.
        val engine = ZoneRenderEngine(activity, container, { null }, AssetIndex(activity))
        engine.handler.post(p_2(listOf(
            zone("broken", ZoneType.NEWS, 0, 0, 960, 540, mapOf("url" to "https://news.invalid/broken")),
            zone("nofeed", ZoneType.NEWS, 960, 0, 960, 540),
            zone("img", ZoneType.IMAGE, 0, 540, 960, 540, assetId = "missing"),
            // An HTML page, an error status and an answer without current weather.
            zone("html", ZoneType.WEATHER, 960, 540, 320, 540, mapOf("lat" to 1, "lon" to 0)),
            zone("down", ZoneType.WEATHER, 1280, 540, 320, 540, mapOf("lat" to 2, "lon" to 0)),
            zone("empty", ZoneType.WEATHER, 1600, 540, 320, 540, mapOf("lat" to 3, "lon" to 0)),
        ), 25, engine))
        shadowOf(Looper.getMainLooper()).idle()
        // The image zone with a missing asset is never added; the failing feed and weather zones
        // are kept so they can report.
        assertEquals(setOf("broken", "nofeed", "html", "down", "empty"), engine.zones.keys)
        waitFor { engine.zones["broken"]!!.healthStatus().status == HealthState.FAILING }
        waitFor { listOf("html", "down", "empty").all { engine.zones[it]!!.healthStatus().status == HealthState.FAILING } }
        // A weather error status is reported by its code.
        assertEquals("http_503", engine.zones["down"]!!.healthStatus().reason)
        assertEquals("fetch_failed_http_500", engine.zones["broken"]!!.healthStatus().reason)
        // A news zone with neither feedUrl nor a url config fails with its own reason.
        assertEquals("no_feed_url_configured", engine.zones["nofeed"]!!.healthStatus().reason)
    }

    @Test
    fun transcodedVideoZonePlaysInItsRectangleAndIsDestroyed() {
        // ZoneHost2 plays one local video per id, tracked in zoneMap and itemMap.
        val host = ZoneHost2(activity, container)
        host.handler.post(ZoneStarter(host, "v1", 10, 20, 300, 200, "/data/transcoded_v1.mp4"))
        // A second start for the same id is expected to change nothing: one view remains, with the
        // first rectangle and file.
        host.handler.post(ZoneStarter(host, "v1", 0, 0, 1, 1, "/data/other.mp4"))
        shadowOf(Looper.getMainLooper()).idle()
        val view = container.getChildAt(0) as PlayerView
        assertEquals(1, container.childCount)
        assertEquals(10, (view.layoutParams as FrameLayout.LayoutParams).leftMargin)
        val player = host.zoneMap.getValue("v1")
        // The bare path is played as a file URI.
        assertEquals("file:///data/transcoded_v1.mp4", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Zone video plays muted.
        assertEquals(0f, player.volume)
        // pauseAll and resumeAll toggle playWhenReady on every player.
        host.pauseAll()
        assertEquals(false, player.playWhenReady)
        host.resumeAll()
        assertEquals(true, player.playWhenReady)
        // Running the destroy command directly removes the view and clears both maps.
        ZoneAction(host, ZoneAction.CMD_DESTROY).run()
        assertEquals(0, container.childCount)
        assertTrue(host.itemMap.isEmpty() && host.zoneMap.isEmpty())
    }
}
