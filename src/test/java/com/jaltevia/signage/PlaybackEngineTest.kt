package com.jaltevia.signage

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import java.time.Duration
import java.time.Instant
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The manifest on screen: PlaybackEngine joined as the app joins it, against a MockWebServer backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class PlaybackEngineTest {
    private val server = MockWebServer()
    private val manifestPolls = java.util.concurrent.atomic.AtomicInteger()
    private val requested = java.util.concurrent.ConcurrentLinkedQueue<String>()
    private lateinit var engine: PlaybackEngine
    private lateinit var container: FrameLayout

    /** Sections added to the manifest before its assets. */
    private var extra = ""
    /** Whether the window around now loops. */
    private var loop = true
    /** A zone layout in place of the items of the window around now (a later key wins). */
    private var zones: String? = null
    private val templateId = "0f8fad5b-d9cb-469f-a165-70867728950e"

    @Before
    fun setUp() {
        val png = smallPng()
        val now = Instant.now()
        // The past window would play "old.png"; only the window around now is active.
        val manifest = """{"manifestVersion":3,"publishId":"pub-3","deviceId":"dev-1","generatedAt":"x","validFrom":"x","hash":"h3",
          "windows":[{"id":"past","start":"${now.minusSeconds(7200)}","end":"${now.minusSeconds(3600)}","loop":true,
                      "items":[{"id":"o","assetId":"old","type":"image","durationSec":5}]},
                     {"id":"now","start":"${now.minusSeconds(3600)}","end":"${now.plusSeconds(3600)}","loop":LOOP,
                      "items":[{"id":"i1","assetId":"img","type":"image","durationSec":5},
                               {"id":"i2","assetId":"v1","type":"video","durationSec":5},
                               {"id":"i3","assetId":"v2","type":"video","durationSec":5},
                               {"id":"i4","assetId":"web","type":"web_url","durationSec":5},
                               {"id":"i5","assetId":"template_x","type":"template","durationSec":5}]ZONES}],
          EXTRA"assets":[{"assetId":"old","uri":"URL/old.png","mimeType":"image/png"},
                    {"assetId":"img","uri":"URL/img.png","mimeType":"image/png"},
                    {"assetId":"v1","uri":"URL/v1.mp4","mimeType":"video/mp4"},
                    {"assetId":"v2","uri":"URL/v2.mp4","mimeType":"video/mp4"},
                    {"assetId":"web","uri":"URL/page.html","mimeType":"text/html"},
                    {"assetId":"template_x","uri":"URL/api/templates/$templateId/render","mimeType":"text/html"}]}"""
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                requested += path
                return when {
                    path == "/api/device/dev-1/manifest/active" -> {
                        manifestPolls.incrementAndGet()
                        MockResponse().setBody(manifest.replace("EXTRA", extra).replace("LOOP", "$loop").replace("ZONES", zones ?: "").replace("URL", server.url("").toString().trimEnd('/')))
                    }
                    path.endsWith(".png") -> MockResponse().setBody(Buffer().write(png)).setHeader("Content-Type", "image/png")
                    // Not real video: the player errors and ends the item early.
                    path.endsWith(".mp4") -> MockResponse().setBody("not a video")
                    path.endsWith(".mp3") -> MockResponse().setBody("ID3 track")
                    path == "/page.html" -> MockResponse().setBody("<html><body>Page</body></html>")
                    path == "/api/templates/$templateId/render" -> MockResponse().setBody("<html><body>Menu board</body></html>")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        Constants.BASE_URL = server.url("/").toString().trimEnd('/')

        // The app's own engine, as the launch joins it (graph, container, device id); the launch's
        // first poll is stopped so that each test starts the engine itself.
        val activity = startMainActivity()
        engine = activity.playbackEngine
        engine.stop2(0L)
        run(300)
        manifestPolls.set(0)
        container = engine.container
    }

    @After
    fun tearDown() {
        engine.stop2(0L)
        server.shutdown()
    }

    /** Runs the main looper for [ms] of its clock, letting OkHttp, Coil and the poll coroutine work meanwhile. */
    private fun run(ms: Long) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
            left -= 50
        }
    }

    private fun waitFor(what: String, done: () -> Boolean) = com.jaltevia.signage.waitFor(what, advanceMs = 50, done = done)

    @Test
    fun activeWindowPlaysImageVideoWebAndTemplateInTurn() {
        // Observes when each item starts, then routes it as the engine does.
        var itemStartedAt = 0L
        val route = engine.releaser.onItemChange!!
        engine.releaser.onItemChange = { item, m -> itemStartedAt = android.os.SystemClock.uptimeMillis(); route(item, m) }
        engine.refresh2()
        waitFor("the session and the first item") { engine.activeEngine != null && engine.releaser.playing }
        val render = engine.activeEngine!!
        val media = render.mediaZone

        assertEquals(status.DeviceStatus.PLAYING, status.StatusLight.state.value)
        // The window around now plays, from its first item: the image, loaded into the image view.
        assertEquals("now", app.render.TimelineExecutor.findActiveWindow(engine.currentManifest!!)!!.id)
        val image = render.views.imageView() as ImageView
        waitFor("the image") { image.drawable != null }
        assertEquals(View.VISIBLE, image.visibility)

        // The video: the ExoPlayer of the other slot gets its media item and plays it (these files
        // are no video, so each player error ends its item early).
        waitFor("the first video") { media.getPrimaryPlayer().currentMediaItem != null }
        assertEquals("/v1.mp4", media.getPrimaryPlayer().currentMediaItem!!.localConfiguration!!.uri.path)
        assertTrue(media.getPrimaryPlayer().playWhenReady)
        // The next video crossfades in on the other slot.
        waitFor("the second video") { media.getSecondaryPlayer().currentMediaItem != null }
        assertEquals("/v2.mp4", media.getSecondaryPlayer().currentMediaItem!!.localConfiguration!!.uri.path)

        // The web URL is loaded into the web zone for its duration, then the template follows:
        // fetched, cached and loaded from the cache, with the bridge registered.
        val web = render.webZone.webView!!
        waitFor("the web page") { engine.releaser.itemIndex == 3 }
        assertEquals(server.url("/page.html").toString(), shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, web.visibility)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(itemStartedAt + 4_900 - android.os.SystemClock.uptimeMillis()))
        assertEquals(3, engine.releaser.itemIndex)
        // Meanwhile the crossfade ended: the outgoing video view is hidden once faded out.
        assertEquals(1f, media.getSecondaryPlayerView().alpha)
        assertEquals(View.GONE, media.getPrimaryPlayerView().visibility)
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(4, engine.releaser.itemIndex)
        waitFor("the template") { shadowOf(web).lastLoadDataWithBaseURL?.data?.contains("Menu board") == true }
        assertTrue(shadowOf(web).getJavascriptInterface("LuminaPlayer") is TemplateBridgeController.LuminaPlayerBridge)
        assertEquals(templateId, render.currentTemplateId)
        assertTrue(app.cache.dao.TemplateCache.fileFor(templateId).exists())
        // The window loops back to its first item.
        waitFor("the loop back") { engine.releaser.itemIndex == 0 }
        // Around again, the web page took the web view, so the same template is loaded into it anew.
        val loaded = shadowOf(web).lastLoadDataWithBaseURL
        waitFor("the web page again") { engine.releaser.itemIndex == 3 }
        waitFor("the template again") { shadowOf(web).lastLoadDataWithBaseURL !== loaded }
    }

    @Test
    fun aVideoShownAgainAfterAnImageStoppedItsPlayerIsPreparedAgain() {
        val render = engine.session()
        fun show(type: String, path: String) = render.playItem(PlaylistItem(0, 0, 0, 0, 0, server.url(path).toString(),
            type, path, 5, 0), {}, null)
        show("video", "/v1.mp4")
        show("image", "/img.png")
        show("video", "/v1.mp4")
        val media = render.mediaZone
        val player = if (media.activeSlot == app.render.PlayerSlot.A) media.getPrimaryPlayer() else media.getSecondaryPlayer()
        assertEquals("/v1.mp4", player.currentMediaItem!!.localConfiguration!!.uri.path)
        assertTrue(player.playbackState != androidx.media3.common.Player.STATE_IDLE)
    }

    @Test
    fun unchangedManifestKeepsPlayingAndStopThenRefreshPollsAgain() {
        engine.refresh2()
        waitFor("playback") { engine.releaser.playing }
        val applied = engine.releaser.manifest
        val session = engine.activeEngine

        // The same hash again: nothing is re-applied, the timeline and its session go on as they were.
        val polls = manifestPolls.get()
        engine.refresh2()
        waitFor("the second poll") { manifestPolls.get() > polls }
        run(300)
        assertSame(applied, engine.releaser.manifest)
        assertSame(session, engine.activeEngine)

        // Unpair-like stop, then a new start in the same process: the engine polls and plays again.
        engine.stop2(0L)
        assertTrue(engine.activeEngine == null && !engine.releaser.playing)
        val stopped = manifestPolls.get()
        engine.refresh2()
        waitFor("a poll after stop2") { manifestPolls.get() > stopped }
        waitFor("playback again") { engine.releaser.playing }
        assertNotNull(engine.activeEngine)
    }

    @Test
    fun manifestAppliesPowerScheduleFallbackMusicAndEmergency() {
        val hhmm = java.text.SimpleDateFormat("HH:mm")
        val now = System.currentTimeMillis()
        extra = """"powerSchedule":{"onTime":"07:00","offTime":"22:00","activeDays":["1","2"],"timezone":"UTC","enabled":true},
          "bgAudio":{"slots":[{"assetId":"m","trackUrl":"URL/track.mp3","trackName":"Lobby","startTime":"${hhmm.format(now - 3_600_000)}",
                               "endTime":"${hhmm.format(now + 3_600_000)}","activeDays":["0","1","2","3","4","5","6"]}]},
          "fallback":{"assetId":"img","uri":"URL/img.png","mimeType":"image/png"},
          "emergency":{"id":7,"title":"Evacuate","message":"Leave now","priority":1,"bgColor":"#FF0000","textColor":"#FFFFFF","enableSiren":false},"""
        EmergencyManager.activeEmergency = null
        engine.refresh2()
        waitFor("the manifest applied") { engine.currentManifest != null }
        run(200)
        // The emergency is shown instead of the timeline.
        assertEquals(7, EmergencyManager.activeEmergency!!.id)
        assertTrue(!engine.releaser.playing)
        // Power schedule: an on and an off alarm for each of the two days.
        val alarms = shadowOf(engine.container.context.getSystemService(android.content.Context.ALARM_SERVICE) as android.app.AlarmManager)
        assertEquals(4, alarms.scheduledAlarms.size)
        // The fallback asset is kept for later.
        val prefs = engine.deviceStateStore
        assertEquals(server.url("/img.png").toString(), prefs.prefs.getString(prefs.fallbackAssetUrlKey, null))
        // The background music slot of now plays, from the track cache, in the session's music zone.
        val music = engine.activeEngine!!.musicZone
        waitFor("the music") { music.player?.currentMediaItem?.mediaId == server.url("/track.mp3").toString() }
        assertEquals("Lobby", music.activeSlot!!.trackName)
        // A template's video with sound ducks the music (the bridge calls come on another thread); its pause restores it.
        waitFor("the music faded in") { music.player!!.volume == 1f }
        val bridge = TemplateBridgeController.LuminaPlayerBridge(engine.container.context)
        Thread { bridge.onVideoPlaying() }.apply { start(); join() }
        waitFor("the music ducked") { music.player!!.volume == 0.2f }
        Thread { bridge.onVideoPaused() }.apply { start(); join() }
        waitFor("the music back") { music.player!!.volume == 1f }
        EmergencyManager.activeEmergency = null
    }

    @Test
    fun aWindowWithoutLoopEndsIdleWithTheFallbackAssetShown() {
        loop = false
        extra = """"fallback":{"assetId":"fb","uri":"URL/fallback.png","mimeType":"image/png"},"""
        engine.refresh2()
        waitFor("playback") { engine.releaser.playing }
        assertEquals(status.DeviceStatus.PLAYING, status.StatusLight.state.value)
        // Past the window's last item: idle, and the fallback image on screen.
        engine.releaser.itemIndex = 4
        engine.releaser.advance()
        assertEquals(status.DeviceStatus.IDLE, status.StatusLight.state.value)
        val image = engine.activeEngine!!.views.imageView()
        waitFor("the fallback image") { coil.util.CoilUtils.result(image)?.request?.data == server.url("/fallback.png").toString() }
        assertEquals(View.VISIBLE, image.visibility)
    }

    @Test
    fun aZoneLayoutWithAFallbackStaysPlayingWithoutTheFallbackShown() {
        zones = ""","zones":[{"id":"text","type":"text","x":0,"y":0,"w":960,"h":540,"config":{"content":"Lobby"}}],"items":[]"""
        extra = """"fallback":{"assetId":"fb","uri":"URL/fallback.png","mimeType":"image/png"},"""
        engine.refresh2()
        waitFor("the zone layout and the timeline") { engine.activeEngine?.zoneLayout?.attached == true && engine.releaser.playing }
        run(1000)
        assertEquals(status.DeviceStatus.PLAYING, status.StatusLight.state.value)
        assertTrue(coil.util.CoilUtils.result(engine.activeEngine!!.views.imageView()) == null && "/fallback.png" !in requested)
    }

    @Test
    fun aNewScreenShowsTheManifestAgainAndTheOldOnesDestroyLeavesItPolling() {
        val first = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        engine.refresh2()
        waitFor("playback in the first screen") { engine.activeEngine?.activity === first.get() && engine.releaser.playing }
        val shown = { screen: android.app.Activity -> engine.activeEngine?.activity === screen &&
            (engine.activeEngine!!.views.imageView() as ImageView).drawable != null }
        // restart_app: the new screen is created, then the old one destroyed.
        val relaunched = org.robolectric.Robolectric.buildActivity(MainActivity::class.java,
            android.content.Intent(MainActivity.ACTION_RESTART_APP)).setup()
        first.pause().stop().destroy()
        waitFor("the image in the new screen") { shown(relaunched.get()) }
        assertTrue(engine.pollJob!!.isActive)
        // recreate() (a configuration change): the old screen goes first, then the new one is created.
        relaunched.recreate()
        waitFor("the image in the recreated screen") { shown(relaunched.get()) }
        assertTrue(engine.pollJob!!.isActive)
    }

    @Test
    fun withoutADeviceKeyNothingIsPolledAndRenderBoundsFollowTheOrientationLock() {
        CredentialsRepository(engine.container.context).preferences!!.edit().remove("device_key").commit()
        // No key: no request, and the next poll waits the idle interval.
        assertEquals(60_000L, kotlinx.coroutines.runBlocking { engine.pollManifest(Constants.BASE_URL, "dev-1") })
        assertEquals(0, manifestPolls.get())
        // Bounds that contradict a forced orientation, or are empty, are rejected; squares pass either lock.
        assertEquals(listOf(true, false, true, false, true, false),
            listOf(PlaybackEngine.isRenderBoundsValid(1920, 1080, true, false), PlaybackEngine.isRenderBoundsValid(1080, 1920, true, false),
                PlaybackEngine.isRenderBoundsValid(1080, 1920, false, true), PlaybackEngine.isRenderBoundsValid(1920, 1080, false, true),
                PlaybackEngine.isRenderBoundsValid(1080, 1080, false, true), PlaybackEngine.isRenderBoundsValid(0, 1080, false, false)))
    }
}
