/*
 * Exercises each backend request through the app's own functions and classes against a
 * MockWebServer, with TestApp as the application. setUp points Constants.BASE_URL at the server,
 * sets App.appContext, and gives HttpClientProvider fresh DeviceCredentials before resetting it;
 * tests that need a key call paired(). Answers are queued with answer() and served strictly in
 * order. takeRequest returns recorded requests in that same order, so each test skips the requests
 * it does not inspect. MANIFEST in the companion is the shared full manifest fixture.
 */
package com.jaltevia.signage

import android.content.Context
import android.widget.Button
import android.widget.TextView
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.manifest.AssetType
import app.manifest.TransitionType
import app.manifest.ZoneType
import com.jaltevia.signage.cache.LuminaDatabase
import com.jaltevia.signage.network.HttpClientProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Every backend call through the app's own classes, against a MockWebServer as the backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class BackendCallsTest {
    private val server = MockWebServer()
    /**
     * lateinit because it needs the application context, which is only available in setUp.
     */
    private lateinit var credentials: DeviceCredentials

    @Before
    fun setUp() {
        server.start()
        Constants.BASE_URL = server.url("/").toString().trimEnd('/')
        App.appContext = RuntimeEnvironment.getApplication()
        credentials = DeviceCredentials(App.appContext)
        // The provider reads these credentials, so it gets them before reset and before any
        // request.
        HttpClientProvider.credentials = credentials
        HttpClientProvider.reset()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun paired() {
        // Written with commit so isPaired and the request builders see the keys at once.
        credentials.preferences!!.edit().putString("device_id", "dev-1").putString("device_key", "key-1").commit()
    }

    /**
     * Each call queues one response, and MockWebServer hands them out in order, one per request,
     * whatever that request is.
     */
    private fun answer(code: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * Reading the body drains its buffer, so json() works only once per recorded request.
     */
    private fun RecordedRequest.json() = JSONObject(body.readUtf8())

    @Test
    fun pairingStoresTheCredentialsAndARefusedCodeShowsTheError() = runBlocking {
        val activity = Robolectric.buildActivity(PairingActivity::class.java).create().get()
        activity.credentials = credentials
        val status = TextView(activity)
        // The button starts disabled, so the refused attempt can be seen to enable it again.
        val button = Button(activity).apply { isEnabled = false }

        answer(403, """{"error":"bad code"}""")
        pairDevice("000000", activity, status, button)
        assertEquals("Pairing failed: Activation failed (403)", status.text.toString())
        assertTrue(button.isEnabled)
        // A refused code stores nothing.
        assertFalse(credentials.isPaired())

        // The answer names the key device_token, and it is still stored as the device key.
        answer(200, """{"deviceId":"dev-9","device_token":"tok-9"}""")
        pairDevice("123456", activity, status, button)
        // The first recorded request is the refused 403 attempt.
        server.takeRequest()
        val req = server.takeRequest()
        assertEquals("POST /api/devices/activate", "${req.method} ${req.path}")
        // The code goes out in the JSON body under pairing_code.
        assertEquals("123456", req.json().getString("pairing_code"))
        assertEquals("dev-9", credentials.deviceId)
        assertEquals("tok-9", credentials.deviceKey)
        assertEquals("Paired successfully", status.text.toString())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun legacyCredentialsAreMigratedOnlyOnceBothOldStoresCouldBeRead() {
        val context = App.appContext
        // An AES256-GCM master key and SIV/GCM schemes, so the test can write an old encrypted
        // store that opens as the app would find it.
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(context, "lumina_secure_prefs", key, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM).edit().putString("device_id", "dev-old").commit()
        // The other old store cannot be opened this time (its keyset is unreadable).
        val broken = context.getSharedPreferences("device_auth", Context.MODE_PRIVATE)
        // A garbage value under the keyset entry makes EncryptedSharedPreferences fail to open
        // device_auth.
        broken.edit().putString("__androidx_security_crypto_encrypted_prefs_key_keyset__", "not a keyset").commit()
        val target = context.getSharedPreferences("migration_target", Context.MODE_PRIVATE)
        val repo = CredentialsRepository(context)
        repo.migrateLegacyPrefs(target)
        // With one old store unreadable, the flag stays unset and migration is tried again on the
        // next call.
        assertFalse(target.getBoolean("_migrated_v1", false))
        // The next launch, with the store readable again, migrates and marks it done.
        broken.edit().clear().commit()
        repo.migrateLegacyPrefs(target)
        // The id from the readable encrypted store is copied into the target.
        assertEquals("dev-old", target.getString("device_id", null))
        assertTrue(target.getBoolean("_migrated_v1", false))
    }

    @Test
    fun manifestV2IsParsedWholeAndUnchangedOrEmptyKeepsTheCurrentOne() = runBlocking {
        paired()
        answer(200, MANIFEST)
        // 6 and h6 are the version and hash the device already holds, and they go out as request
        // headers.
        val m = fetchManifestV2(Constants.BASE_URL, "dev-1", "key-1", 6, "h6")!!
        val req = server.takeRequest()
        assertEquals("GET /api/device/dev-1/manifest/active", "${req.method} ${req.path}")
        assertEquals("Bearer key-1", req.getHeader("Authorization"))
        assertEquals("dev-1", req.getHeader("x-device-id"))
        assertEquals("h6", req.getHeader("If-None-Match"))
        assertEquals("6", req.getHeader("X-Manifest-Version"))

        // Each scalar comes through unchanged from MANIFEST.
        assertEquals(listOf(7, "pub-7", "h7", "2026-12-31"), listOf(m.manifestVersion, m.publishId, m.hash, m.validUntil))
        val w = m.windows.single()
        assertEquals(listOf("w1", "08:00", "18:00"), listOf(w.id, w.start, w.end))
        // MANIFEST has two items; the hologram one is dropped, so single() holds.
        val item = w.items.single() // the item of an unknown type is skipped
        // Type strings map to enums, video to VIDEO and fade to FADE; numbers stay integers.
        assertEquals(listOf(AssetType.VIDEO, 15, TransitionType.FADE, 80), listOf(item.type, item.durationSec, item.transition, item.volume))
        val z = w.zones.single()
        assertEquals(ZoneType.WEB_TEMPLATE, z.type)
        assertEquals(listOf(10, 20, 300, 200, 2), listOf(z.x, z.y, z.w, z.h, z.z))
        assertEquals(listOf("a1", "a2"), z.assetIds)
        // config stays a map, with nested objects as nested maps.
        assertEquals(mapOf("speed" to 2, "style" to mapOf("color" to "red")), z.config)
        assertEquals(1234L, m.assets.single().sizeBytes)
        assertEquals(listOf("1", "2"), m.powerSchedule!!.activeDays)
        assertEquals(99L, m.bgAudio!!.slots.single().trackSize)
        assertEquals("image/png", m.fallback!!.mimeType)
        assertTrue(m.emergency!!.enableSiren)
        // An emergency without title and priority: the WebSocket's defaults.
        val bare = """{"manifestVersion":1,"publishId":"p","hash":"h","emergency":{"id":4}}""".parseManifest().emergency!!
        // parseManifest parses a string directly, without a request.
        assertEquals(listOf<Any>("Emergency", 2), listOf(bare.title, bare.priority))

        // 304 Not Modified and 204 No Content both mean no new manifest, so each fetch returns
        // null and the caller keeps the current one.
        answer(304); answer(204)
        assertNull(fetchManifestV2(Constants.BASE_URL, "dev-1", "key-1", 7, "h7"))
        assertNull(fetchManifestV2(Constants.BASE_URL, "dev-1", "key-1", 7, "h7"))
    }

    @Test
    fun manifestV2NotFoundOrConflictFallsBackToV1() = runBlocking {
        paired()
        // The v2 route answers 404, and the v1 route then gets the full manifest.
        answer(404); answer(200, MANIFEST)
        assertEquals("pub-7", fetchManifestV2(Constants.BASE_URL, "dev-1", "key-1", 6, "h6")!!.publishId)
        // Skips the refused v2 request.
        server.takeRequest()
        val v1 = server.takeRequest()
        assertEquals("GET /api/device/dev-1/manifest", "${v1.method} ${v1.path}")
        assertEquals("h6", v1.getHeader("If-None-Match"))
        // v1 carries the held hash twice, as If-None-Match and as X-Manifest-Hash.
        assertEquals("h6", v1.getHeader("X-Manifest-Hash"))

        // 409 also falls back to v1, whose 204 ends in null.
        answer(409); answer(204)
        assertNull(fetchManifestV2(Constants.BASE_URL, "dev-1", "key-1", 6, "h6"))
    }

    @Test
    fun commandsAreFetchedInEitherFormAndAcknowledged() = runBlocking {
        paired()
        // FetchCommandsCoroutine is cast to a suspend block and run on Dispatchers.IO, so the test
        // can call it like a suspending function.
        @Suppress("UNCHECKED_CAST")
        suspend fun fetch() = withContext(Dispatchers.IO, FetchCommandsCoroutine(Constants.BASE_URL, "dev-1", "key-1", null)
            as suspend CoroutineScope.() -> JSONArray)
        // A bare array, then an object wrapping the array under commands, then a server error,
        // served to the three fetches in order.
        answer(200, """[{"id":"c1"}]"""); answer(200, """{"commands":[{"id":"c2"},{"id":"c3"}]}"""); answer(500)
        assertEquals(1, fetch().length())
        assertEquals(2, fetch().length())
        // A 500 yields an empty array rather than an exception.
        assertEquals(0, fetch().length())
        // Only the first fetch is checked here; the other two are skipped just before the
        // acknowledgement is read.
        assertEquals("GET /api/devices/dev-1/commands", server.takeRequest().let { "${it.method} ${it.path}" })

        answer(200); answer(500)
        // A 200 reports the acknowledgement as sent, and a 500 as not sent.
        assertTrue(AcknowledgeCommand("dev-1", "c1", "key-1", null).run())
        assertFalse(AcknowledgeCommand("dev-1", "c2", "key-1", null).run())
        // Skips the second and third command fetches, so the next recorded request is the first
        // acknowledgement.
        server.takeRequest(); server.takeRequest()
        val ack = server.takeRequest()
        assertEquals("POST /api/devices/dev-1/commands/c1/ack", "${ack.method} ${ack.path}")
        assertEquals("Bearer key-1", ack.getHeader("Authorization"))
        // The acknowledgement body is an empty JSON object.
        assertEquals("{}", ack.body.readUtf8())
    }

    @Test
    fun heartbeatIsPostedAndItsAnswerReturned() = runBlocking {
        paired()
        // A JSON answer, a plain-text ok and a 503, for three heartbeats in order.
        answer(200, """{"nextHeartbeatMs":15000,"orientationLock":"portrait"}"""); answer(200, "ok"); answer(503)
        val ack = HeartbeatSender(JSONObject().put("status", "online"), Constants.BASE_URL, "dev-1", "key-1").sendHeartbeat()!!
        assertEquals(15000L, ack.getLong("nextHeartbeatMs"))
        // A body that is not JSON still yields an object, with ok set to true.
        assertTrue(HeartbeatSender(JSONObject(), Constants.BASE_URL, "dev-1", "key-1").sendHeartbeat()!!.getBoolean("ok"))
        // A failed heartbeat returns null.
        assertNull(HeartbeatSender(JSONObject(), Constants.BASE_URL, "dev-1", "key-1").sendHeartbeat())
        val req = server.takeRequest()
        assertEquals("POST /api/devices/dev-1/heartbeat", "${req.method} ${req.path}")
        val body = req.json()
        // schemaVersion 2 is added next to the status the caller supplied.
        assertEquals(listOf(2, "online"), listOf(body.getInt("schemaVersion"), body.getString("status")))
    }

    @Test
    fun telemetryAndManifestReportsCarryTheirBodies() = runBlocking {
        paired()
        val m = MANIFEST.parseManifest()
        // One 200 for each of the four reports below, in their order.
        repeat(4) { answer(200) }
        assertTrue(PlaybackTelemetrySender(m, "w1", "i1", "exoplayer", "connected", "dev-1", "key-1").report())
        assertTrue(PlaybackErrorReporter(m, "download_failed", "DOWNLOAD_ERROR", "boom", "a1", Constants.BASE_URL, "dev-1", "key-1").report())
        // 3 and 4 are sent as checksumsPassed and checksumsTotal.
        assertTrue(reportManifestReady(Constants.BASE_URL, "dev-1", 7, "key-1", "pub-7", 3, 4))
        assertTrue(reportManifestActive(Constants.BASE_URL, "dev-1", 7, "key-1", "pub-7"))

        val playback = server.takeRequest()
        assertEquals("/api/device/dev-1/telemetry/playback", playback.path)
        // manifestHash comes from the manifest passed in, which holds h7.
        assertEquals(listOf("w1", "i1", "exoplayer", "h7"), playback.json().let { b -> listOf("activeWindowId", "activeItemId", "rendererType", "manifestHash").map { b.get(it) } })
        val error = server.takeRequest()
        assertEquals("/api/device/dev-1/telemetry/error", error.path)
        // manifestVersion 7 comes from the manifest, next to the given error code and asset.
        assertEquals(listOf("DOWNLOAD_ERROR", "a1", 7), error.json().let { b -> listOf(b.get("errorCode"), b.get("assetId"), b.get("manifestVersion")) })
        val ready = server.takeRequest()
        assertEquals("/api/device/dev-1/manifest/7/ready", ready.path)
        assertEquals(listOf("pub-7", 3, 4), ready.json().let { b -> listOf(b.get("publishId"), b.get("checksumsPassed"), b.get("checksumsTotal")) })
        val active = server.takeRequest()
        assertEquals("/api/device/dev-1/manifest/7/active", active.path)
        assertEquals("pub-7", active.json().getString("publishId"))
    }

    @Test
    fun templateIsStoredOncePerContentHashWithItsBackendRewritten() = runBlocking {
        paired()
        val html = "<script>const BACKEND='https://old'</script>"
        // The same page twice, then a changed one.
        answer(200, html); answer(200, html); answer(200, "$html<p>2</p>")
        val updater = TemplateUpdater("ab-12")
        // Stored the first time, skipped when the content is unchanged, and stored again when it
        // changes.
        assertTrue(updater.checkAndUpdate())
        assertFalse(updater.checkAndUpdate())
        assertTrue(updater.checkAndUpdate())
        val req = server.takeRequest()
        assertEquals("/api/templates/ab-12/render", req.path)
        // The shared client's interceptor authenticates a request that carries no key of its own.
        assertEquals(listOf("Bearer key-1", "key-1"), listOf(req.getHeader("Authorization"), req.getHeader("X-Device-Token")))
        val cached = app.cache.dao.TemplateCache.fileFor("ab-12")
        // The dash in the id is dropped from the file name.
        assertEquals("template_ab12.html", cached.name)
        // The BACKEND constant in the page is rewritten to Constants.BASE_URL, and the file holds
        // the last stored version.
        assertEquals("<script>const BACKEND='${Constants.BASE_URL}'</script><p>2</p>", cached.readText())
        // The id is also kept as current_template_id in the cache's preferences.
        assertEquals("ab-12", app.cache.dao.TemplateCache.prefs.getString("current_template_id", null))
    }

    @Test
    fun pinsAreRefreshedAtMostOnceADay() = runBlocking {
        paired()
        answer(200, """{"pins":["sha256/BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB="]}""")
        // The second call falls within the same day, so it sends nothing.
        HttpClientProvider.refreshPinsFromBackend(App.appContext)
        HttpClientProvider.refreshPinsFromBackend(App.appContext)
        assertEquals(1, server.requestCount)
        val req = server.takeRequest()
        // The pins route uses the singular device prefix and the stored key.
        assertEquals("GET /api/device/dev-1/cert-pins", "${req.method} ${req.path}")
        assertEquals("Bearer key-1", req.getHeader("Authorization"))
        // The authenticated client still builds, pinned with the built-in and the new pins.
        assertEquals(3, HttpClientProvider.get(App.appContext).certificatePinner.pins.size)
    }

    companion object {
        /**
         * One window with a known video item and an unknown hologram item, one zone, one asset, a
         * power schedule, background audio, a fallback and an emergency. The manifest test parses
         * it in full, the telemetry test uses it as input, and the fallback test serves it from
         * v1.
         */
        val MANIFEST = """{"manifestVersion":7,"publishId":"pub-7","deviceId":"dev-1","generatedAt":"2026-01-01","validFrom":"2026-01-01",
          "validUntil":"2026-12-31","hash":"h7",
          "windows":[{"id":"w1","start":"08:00","end":"18:00","loop":true,
            "items":[{"id":"i1","assetId":"a1","type":"video","durationSec":15,"transition":"fade","volume":80},
                     {"id":"i2","assetId":"a2","type":"hologram","durationSec":5}],
            "zones":[{"id":"z1","type":"web_template","readiness":"ready","x":10,"y":20,"w":300,"h":200,"z":2,
                      "assetIds":["a1","a2"],"config":{"speed":2,"style":{"color":"red"}}}]}],
          "assets":[{"assetId":"a1","uri":"http://cdn/a1.mp4","mimeType":"video/mp4","checksumSha256":"abc","sizeBytes":1234}],
          "powerSchedule":{"onTime":"07:00","offTime":"22:00","activeDays":["1","2"],"timezone":"UTC","enabled":true},
          "bgAudio":{"slots":[{"assetId":"m1","trackUrl":"http://cdn/m1.mp3","trackName":"M","trackSize":99,
                               "startTime":"09:00","endTime":"10:00","activeDays":["1"]}]},
          "fallback":{"assetId":"fb","uri":"http://cdn/fb.png","mimeType":"image/png"},
          "emergency":{"id":3,"title":"T","message":"M","priority":1,"bgColor":"#f00","textColor":"#fff","enableSiren":true}}"""
    }

    @Test
    fun proofOfPlayBatchDeletesSentRowsAnd404FallsBackToOnePostPerEvent() = runBlocking {
        paired()
        // The repository holds its own credentials and must be handed them.
        ProofOfPlayRepository.credentials = credentials
        val dao = LuminaDatabase.getInstance(App.appContext).playEventDao()
        val now = System.currentTimeMillis()
        // Builds a 15 s video event for dev-1, played now unless at is given.
        fun play(mediaId: Int, at: Long = now) = PlayEventEntity(deviceId = "dev-1", mediaId = mediaId, mediaName = "m$mediaId",
            mediaType = "video", playlistId = null, durationMs = 15_000L, playedAt = at)
        dao.insert(play(5)); dao.insert(play(6, now - 8L * 24 * 3600 * 1000)) // older than 7 days: pruned, never sent
        answer(200)
        // One sync prunes the old row, sends the rest in one batch and deletes what was sent.
        ProofOfPlayRepository.sync(App.appContext)
        val batch = server.takeRequest()
        assertEquals("POST /api/devices/dev-1/proof-of-play/batch", "${batch.method} ${batch.path}")
        assertEquals("Bearer key-1", batch.getHeader("Authorization"))
        val events = batch.json().getJSONArray("events")
        // Only the recent row is sent: one event, with mediaId 5.
        assertEquals(listOf(1, 5), listOf(events.length(), events.getJSONObject(0).getInt("mediaId")))
        // Both rows are gone, the sent one deleted and the old one pruned.
        assertEquals(0, dao.count())

        dao.insert(play(7)); dao.insert(play(8))
        // The batch route answers 404; the per-event posts then get 200 for mediaId 7 and 500 for
        // mediaId 8.
        answer(404); answer(200); answer(500)
        ProofOfPlayRepository.sync(App.appContext)
        // Skips the refused batch request.
        server.takeRequest()
        val single = server.takeRequest()
        assertEquals("POST /api/devices/dev-1/proof-of-play", "${single.method} ${single.path}")
        assertEquals(7, single.json().getInt("mediaId"))
        assertEquals(1, dao.count()) // the accepted row is deleted, the refused one stays for the next sync
    }
}
