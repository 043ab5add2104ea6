/*
 * Checks how HeartbeatManager picks the delay before its next heartbeat, using a MockWebServer
 * backend. setUp points Constants.BASE_URL at the server and sets StatusLight to IDLE. The test
 * then covers three cases: an unpaired device, a paired device whose answer is accepted, and
 * answers that are rejected or failed. A paired heartbeat with a manifest is followed by a
 * playback telemetry request, so responses are queued in the order the requests are taken.
 */
package com.jaltevia.signage

import heartbeat.HeartbeatManager
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.jaltevia.signage.network.HttpClientProvider
import status.DeviceStatus
import status.StatusLight

@RunWith(RobolectricTestRunner::class)
class HeartbeatManagerTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        // The trailing slash is trimmed so the request paths asserted below, such as
        // /api/devices/dev-1/heartbeat, match exactly.
        Constants.BASE_URL = server.url("/").toString().trimEnd('/')
        App.appContext = RuntimeEnvironment.getApplication()
        HttpClientProvider.reset()
        // StatusLight is shared state; starting from IDLE is what makes 30_000 the expected
        // interval of the first call.
        StatusLight.update(DeviceStatus.IDLE, "test")
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun nextIntervalComesFromTheAnswerWithinBoundsElseFromTheState() = runBlocking {
        val credentials = DeviceCredentials(App.appContext)
        val hb = HeartbeatManager(App.appContext, credentials, DeviceSettings(App.appContext))
        // No device_id or device_key is stored yet, so no request reaches the server and the IDLE
        // interval is returned.
        assertEquals(30_000L, hb.sendHeartbeat()) // not paired: nothing sent
        // commit() writes synchronously, so the next sendHeartbeat already sees the device as
        // paired.
        credentials.preferences!!.edit().putString("device_id", "dev-1").putString("device_key", "key-1").commit()
        var seen: JSONObject? = null
        hb.heartbeatCallback = { seen = it }
        hb.manifest = BackendCallsTest.MANIFEST.parseManifest()
        hb.setPlaybackState("i1", "w1", "exoplayer")
        // The first answer serves the heartbeat and the empty one the telemetry post that follows
        // it.
        server.enqueue(MockResponse().setBody("""{"nextHeartbeatMs":15000}""")); server.enqueue(MockResponse())
        // 15000 is within the accepted bounds, so it is returned unchanged and also handed to
        // heartbeatCallback.
        assertEquals(15_000L, hb.sendHeartbeat())
        assertEquals(15_000L, seen!!.getLong("nextHeartbeatMs"))
        val beat = server.takeRequest()
        assertEquals("/api/devices/dev-1/heartbeat", beat.path)
        // The state comes from StatusLight, "h7" from the parsed BackendCallsTest.MANIFEST and
        // "i1" from setPlaybackState.
        assertEquals(listOf("idle", "h7", "i1"), JSONObject(beat.body.readUtf8()).let { b -> listOf(b.get("state"), b.get("manifestHash"), b.get("activeItemId")) })
        assertEquals("/api/device/dev-1/telemetry/playback", server.takeRequest().path)

        hb.manifest = null
        // With the manifest cleared, the two queued answers go to the two heartbeats below. 90000
        // lies outside the bounds and the 500 fails, so both times the interval comes from
        // StatusLight: DOWNLOADING gives 10_000 and IDLE gives 30_000.
        server.enqueue(MockResponse().setBody("""{"nextHeartbeatMs":90000}""")); server.enqueue(MockResponse().setResponseCode(500))
        StatusLight.update(DeviceStatus.DOWNLOADING, "test")
        assertEquals(10_000L, hb.sendHeartbeat())
        StatusLight.update(DeviceStatus.IDLE, "test")
        assertEquals(30_000L, hb.sendHeartbeat())
    }
}
