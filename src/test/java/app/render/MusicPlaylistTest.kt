package app.render

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import app.health.HealthState
import com.jaltevia.signage.MainActivity
import com.jaltevia.signage.smallPng
import kotlinx.coroutines.MainScope
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone

/**
 * Background music and native playlist zones, as the render engine starts them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", application = com.jaltevia.signage.TestApp::class)
class MusicPlaylistTest {
    private val server = MockWebServer()
    private lateinit var activity: MainActivity
    private lateinit var container: FrameLayout
    private val defaultZone = TimeZone.getDefault()

    @Before
    fun setUp() {
        val png = smallPng()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path!!.endsWith(".png") && "missing" !in request.path!! ->
                    MockResponse().setBody(Buffer().write(png)).setHeader("Content-Type", "image/png")
                // The clip never arrives: its player stays preparing.
                request.path!!.endsWith(".mp4") -> MockResponse().setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.NO_RESPONSE)
                request.path!!.endsWith(".mp3") -> MockResponse().setBody("ID3 track " + request.path)
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar)
        activity = controller.setup().get()
        container = FrameLayout(activity)
        activity.setContentView(container)
    }

    @After
    fun tearDown() {
        TimeZone.setDefault(defaultZone)
        server.shutdown()
    }

    private fun waitFor(done: () -> Boolean) = com.jaltevia.signage.waitFor(advanceMs = 50, done = done)

    /** Moves the local clock to [hour] o'clock (give or take the minutes) by changing the time zone. */
    private fun localHour(hour: Int) {
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        val offset = ((hour - utcHour) % 24 + 24) % 24
        TimeZone.setDefault(TimeZone.getTimeZone(if (offset > 12) "GMT-${24 - offset}" else "GMT+$offset"))
    }

    @Test
    fun musicSwitchesSlotsByTimeAndIsHeldWhileVideoPlays() {
        val morning = server.url("/morning.mp3").toString()
        val evening = server.url("/evening.mp3").toString()
        val days = (0..6).toList()
        val music = MusicZone(activity, MainScope())
        localHour(6)
        music.updateSlots(listOf(
            MusicSlot(morning, "Morning", null, "00:00", "12:00", days),
            // Crosses midnight: 12:00 to 00:00.
            MusicSlot(evening, "Evening", null, "12:00", "00:00", days),
        ))
        waitFor { music.player?.currentMediaItem?.mediaId == morning }
        val player = music.player!!
        assertEquals("file", player.currentMediaItem!!.localConfiguration!!.uri.scheme)
        assertTrue(music.isActive && player.playWhenReady && !music.contentActive)

        // The schedule is evaluated again every 60 s.
        localHour(18)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        waitFor { player.currentMediaItem?.mediaId == evening }
        assertEquals("Evening", music.activeSlot!!.trackName)

        // A video item holds the music; an image after it lets the music fade back in.
        music.handler.post(MusicZoneRunnable(music, 1))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(music.contentActive)
        assertFalse(player.playWhenReady)
        music.handler.post(MusicZoneRunnable(music, 2))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(player.playWhenReady && !music.contentActive)
        assertEquals(1f, player.volume)
    }

    @Test
    fun playlistSkipsAFailedImageRecordsPlaysPreloadsAndCrossfadesVideoAndIsReleased() {
        // The credentials the app's graph hands to proof of play.
        val credentials = com.jaltevia.signage.CredentialsRepository(activity)
        credentials.preferences!!.edit().putString("device_id", "dev-1").commit()
        com.jaltevia.signage.LegacyPlayFlusher.credentials = credentials
        val music = MusicZone(activity, MainScope()).apply { initPlayer() }
        val items = listOf(
            PlaylistAsset(server.url("/one.png").toString(), "image/png", 1_000, 0f, null),
            PlaylistAsset(server.url("/missing.png").toString(), "image/png", 1_000, 0f, null),
            PlaylistAsset(server.url("/two.png").toString(), "image/png", 5_000, 0f, null),
            PlaylistAsset(server.url("/clip.mp4").toString(), "video/mp4", 1_000, 1f, null),
        )
        val zone = NativePlaylistZone(activity, container, MainScope(), "pl", 40, 30, 320, 180, items, music)
        zone.started = true
        zone.startedAt = System.currentTimeMillis()
        zone.handler.post(ZoneTask(zone, ZoneTask.TASK_START))
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { zone.imgA.visibility == View.VISIBLE || zone.imgB.visibility == View.VISIBLE }
        assertEquals(4, container.childCount)
        assertEquals(40, (zone.imgA.layoutParams as FrameLayout.LayoutParams).leftMargin)
        assertEquals(HealthState.HEALTHY, zone.healthStatus().status)

        // After 1 s the next image fails and is skipped at once, and the third one shows.
        val first = zone.lastRenderedAt
        waitFor { zone.currentIndex == 2 && zone.lastRenderedAt > first }
        assertEquals(HealthState.HEALTHY, zone.healthStatus().status)
        // The image that played its time is recorded as a play of this device.
        val dao = com.jaltevia.signage.cache.LuminaDatabase.getInstance(activity).playEventDao()
        waitFor { kotlinx.coroutines.runBlocking { dao.count() } > 0 }
        val play = kotlinx.coroutines.runBlocking { dao.getPending(10) }.first()
        assertEquals("dev-1" to "one.png", play.deviceId to play.mediaName)
        com.jaltevia.signage.LegacyPlayFlusher.credentials = null

        // The video was preloaded on the spare player during the image, silent and paused; when its
        // turn comes and it is still not ready, the commit timeout (4 s) crossfades it in, playing,
        // and the audible video ducks the music.
        waitFor { zone.currentIndex == 3 }
        val slot = if (zone.playerFor(ActiveSlot.A).currentMediaItem != null) ActiveSlot.A else ActiveSlot.B
        val player = zone.playerFor(slot)
        assertEquals("/clip.mp4", player.currentMediaItem!!.localConfiguration!!.uri.path)
        assertFalse(player.playWhenReady)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_600))
        assertTrue(player.playWhenReady && zone.keepAwake)
        assertEquals(1f, (if (slot == ActiveSlot.A) zone.viewA else zone.viewB).alpha)
        assertEquals(0.2f, music.player!!.volume, 0.01f)

        zone.release()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, container.childCount)
        assertEquals(HealthState.UNKNOWN, zone.healthStatus().status)
    }

    @Test
    fun aFailedImageLeavesTheShortVideoAfterItOnItsSlotWhileTheNextVideoIsStaged() {
        val items = listOf(
            PlaylistAsset(server.url("/missing.png").toString(), "image/png", 1_000, 0f, null),
            PlaylistAsset(server.url("/first.mp4").toString(), "video/mp4", 3_000, 0f, null),
            PlaylistAsset(server.url("/second.mp4").toString(), "video/mp4", 3_000, 0f, null),
        )
        val zone = NativePlaylistZone(activity, container, MainScope(), "pl", 0, 0, 320, 180, items, MusicZone(activity, MainScope()))
        zone.started = true
        zone.startedAt = System.currentTimeMillis()
        zone.handler.post(ZoneTask(zone, ZoneTask.TASK_START))
        // The image fails and is skipped; its 1 s timer does not cut the video that follows short,
        // and the next video is staged on the other slot, not over the one this video waits on.
        waitFor { zone.currentIndex == 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        assertEquals(1, zone.currentIndex)
        fun path(slot: ActiveSlot) = zone.playerFor(slot).currentMediaItem?.localConfiguration?.uri?.path
        assertEquals(listOf("/first.mp4", "/second.mp4"), listOf(path(ActiveSlot.B), path(ActiveSlot.A)))
        zone.release()
    }
}
