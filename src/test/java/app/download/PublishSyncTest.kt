/*
 * Drives AssetManager.applyPublish end to end against a MockWebServer. Its dispatcher serves three
 * fixed asset bodies under /assets/<id>, answers Range requests with 206 partial bodies, and can
 * cut asset b's next full download mid-body. Every request is recorded with its body text, so
 * tests can check which assets were fetched and what was posted to the ready, active and telemetry
 * endpoints. setUp points Constants.BASE_URL at the server and stores the device credentials;
 * publish() clears the record first, so each check sees only that publish's traffic.
 */
package app.download

import app.manifest.DeviceManifest
import app.manifest.ManifestAsset
import app.manifest.ManifestStore
import com.jaltevia.signage.Constants
import com.jaltevia.signage.DeviceCredentials
import com.jaltevia.signage.DeviceSettings
import com.jaltevia.signage.network.HttpClientProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import status.DeviceStatus
import status.StatusLight
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

/** Publish sync through AssetManager as the DI graph builds it, against a MockWebServer backend. */
@RunWith(RobolectricTestRunner::class)
class PublishSyncTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * b is 300 000 bytes, so a disconnect during its body leaves a partial file. The id c:1 holds
     * a colon.
     */
    private val files = mapOf("a" to ByteArray(40_000) { it.toByte() }, "b" to ByteArray(300_000) { (it * 7).toByte() }, "c:1" to "cc".toByteArray())
    private val requests = CopyOnWriteArrayList<Pair<String, RecordedRequest>>()
    private var interruptB = false
    private lateinit var index: AssetIndex
    private lateinit var store: ManifestStore
    private lateinit var manager: AssetManager

    @Before
    fun setUp() {
        com.jaltevia.signage.App.appContext = context
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The body text is read once here because the buffer is consumed; bodiless
                // requests record an empty string.
                requests += request.body.readUtf8() to request
                // Any path outside /assets/, or an unknown id, gets an empty 200, which is enough
                // for the ready, active and telemetry posts.
                val bytes = files[request.path!!.substringAfter("/assets/", "")] ?: return MockResponse()
                val from = request.getHeader("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
                // A header "bytes=120000-" yields from = 120000 and a 206 with the last 180 000
                // bytes of the asset.
                if (from != null) return MockResponse().setResponseCode(206).setBody(Buffer().write(bytes, from, bytes.size - from))
                val full = MockResponse().setBody(Buffer().write(bytes))
                // The flag is reset at once, so only the first full download of b is cut and a
                // retry succeeds.
                if (request.path == "/assets/b" && interruptB) { interruptB = false; full.socketPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY }
                return full
            }
        }
        server.start()
        Constants.BASE_URL = server.url("/").toString().trimEnd('/')
        val credentials = DeviceCredentials(context)
        credentials.preferences!!.edit().putString("device_id", "dev-1").putString("device_key", "key-1").commit()
        HttpClientProvider.credentials = credentials
        HttpClientProvider.reset()
        index = AssetIndex(context)
        store = ManifestStore(context)
        manager = AssetManager(context, store, DownloadContext(context, index), AssetSource, index, AssetCacheHolder(context, index), credentials)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * By default the hash is the body's real SHA-256 and the size its length; passing another hash
     * forces a verify failure.
     */
    private fun asset(id: String, hash: String = sha(files.getValue(id))) =
        ManifestAsset(id, server.url("/assets/$id").toString(), hash, files.getValue(id).size.toLong(), "video/mp4")

    private fun manifest(version: Int, vararg assets: ManifestAsset) =
        DeviceManifest(version, "dev-1", "", "", null, "pub-$version", emptyList(), assets.toList(), "h$version", null, null, null, null)

    private fun publish(m: DeviceManifest): Boolean {
        requests.clear()
        // applyPublish suspends, so it runs blocking; the asserts then see its finished effects.
        return runBlocking { manager.applyPublish(m, """{"publishId":"${m.publishId}"}""") }
    }

    /**
     * JSON bodies of the recorded requests whose path ends with suffix, in arrival order.
     */
    private fun posted(suffix: String) = requests.filter { it.second.path!!.endsWith(suffix) }.map { JSONObject(it.first) }

    @Test
    fun publishResumesAnInterruptedDownloadThenActivatesAndKeepsThePrevious() {
        val activated = mutableListOf<Any?>()
        manager.onActivated = { m -> activated += m }
        interruptB = true
        val first = manifest(1, asset("a"), asset("b"))
        // The cut download fails the publish, keeps a partial b.tmp, posts one download_failed
        // error and keeps no pending manifest.
        assertFalse(publish(first))
        val partial = File(index.directory, "b.tmp").length()
        assertTrue(partial in 1 until 300_000)
        assertEquals("download_failed", posted("/telemetry/error").single().getString("errorType"))
        assertFalse(store.pendingFile("pub-1").exists())

        assertTrue(publish(first))
        val resumed = requests.single { it.second.path == "/assets/b" }.second
        // The retry resumes b from the partial file's length, and a is not fetched again because
        // it is already stored.
        assertEquals("bytes=$partial-", resumed.getHeader("Range"))
        assertTrue(requests.none { it.second.path == "/assets/a" })
        assertTrue(File(index.lookup("b")!!).readBytes().contentEquals(files["b"]))
        val ready = posted("/api/device/dev-1/manifest/1/ready").single()
        assertEquals("pub-1", ready.getString("publishId"))
        // Both assets passed their checksum before the ready report.
        assertEquals(2, ready.getInt("checksumsPassed"))
        assertEquals("pub-1", posted("/api/device/dev-1/manifest/1/active").single().getString("publishId"))
        assertEquals(listOf<Any?>(first), activated)
        assertEquals(100, DeviceSettings(context).prefs.getInt("last_progress_pct", 0))

        // Version 2 keeps a and adds c:1, so c:1 is the only download. The previous active
        // manifest moves to previous.json, and b, absent from version 2, leaves the index.
        assertTrue(publish(manifest(2, asset("a"), asset("c:1"))))
        assertEquals(listOf("/assets/c:1"), requests.map { it.second.path }.filter { it!!.startsWith("/assets/") })
        assertEquals("pub-2", posted("/api/device/dev-1/manifest/2/active").single().getString("publishId"))
        assertEquals("""{"publishId":"pub-2"}""", store.activeFile.readText())
        assertEquals("""{"publishId":"pub-1"}""", File(store.dir, "previous.json").readText())
        assertNull(index.lookup("b"))
        assertNotNull(index.lookup("a"))
        // An id with characters a file name cannot keep ("c:1" is stored as c_1.mp4) is kept too.
        assertNotNull(index.lookup("c:1"))
        assertEquals(DeviceStatus.PLAYING, StatusLight.state.value)
    }

    @Test
    fun wrongChecksumFailsThePublishDropsThePendingManifestAndReportsTheError() {
        // 64 zero hex digits have a SHA-256 digest's length but are not the digest of c:1's body,
        // so verification fails.
        assertFalse(publish(manifest(3, asset("a"), asset("c:1", hash = "00".repeat(32)))))
        val error = posted("/api/device/dev-1/telemetry/error").single()
        assertEquals("verify_failed", error.getString("errorType"))
        assertEquals("CHECKSUM_MISMATCH", error.getString("errorCode"))
        assertEquals("c:1", error.getString("assetId"))
        assertEquals("pub-3", error.getString("publishId"))
        // A failed verification sends no ready report and leaves no active manifest.
        assertTrue(posted("/ready").isEmpty())
        assertFalse(store.pendingFile("pub-3").exists())
        assertFalse(store.activeFile.exists())
        assertEquals(DeviceStatus.ERROR, StatusLight.state.value)
    }
}
