/*
 * Checks DataUsageSubmitter's report loop and its status-code mapping against a MockWebServer. The
 * dispatcher records each data-usage POST in reports and answers it with the next code the test
 * pushes into usageCodes. It waits up to five seconds for that code, which keeps each report's
 * outcome in step with the test, and it gives every other path a 5000-byte body. The first test
 * makes counted traffic through HttpClientProvider's client and then runs runCycle on a background
 * coroutine. It cancels and restarts that coroutine to show an unconfirmed report survives in
 * DataUsageStore and goes out again unchanged.
 */
package datausage2

import android.content.Context
import com.jaltevia.signage.Constants
import com.jaltevia.signage.CredentialsRepository
import com.jaltevia.signage.network.HttpClientProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.DataUsageStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DataUsageSubmitterTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val reports = LinkedBlockingQueue<RecordedRequest>()
    private val usageCodes = LinkedBlockingQueue<Int>()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path!!.endsWith("/data-usage/v2")) {
                    reports.add(request)
                    // When no code is queued in time it falls back to 500, which mapHttpStatus
                    // treats as a transient error.
                    return MockResponse().setResponseCode(usageCodes.poll(5, TimeUnit.SECONDS) ?: 500)
                }
                // This 5000-byte body is the download the manifest category must later show at
                // least 5000 bytes of.
                return MockResponse().setBody("x".repeat(5000))
            }
        }
        server.start()
        Constants.BASE_URL = server.url("").toString().trimEnd('/')
        val credentials = CredentialsRepository(context)
        credentials.getPreferences()!!.edit().putString("device_id", "dev-1").putString("device_key", "key-1").commit()
        HttpClientProvider.credentials = credentials
        // The reset comes after BASE_URL and the credentials are set, so the client that get()
        // returns afterwards uses them.
        HttpClientProvider.reset()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The loop runs on Dispatchers.Default instead of inside runBlocking, so the test thread can
     * block in reports.poll while the loop sends, then stop it with cancelAndJoin.
     */
    private fun startLoop(): Job = CoroutineScope(Dispatchers.Default).launch { DataUsageSubmitter.runCycle(context) }

    @Test
    fun countedTrafficIsPostedAndATransientFailureIsResentWithTheSameKey() = runBlocking {
        val client = HttpClientProvider.get(context)
        // The body is read to the end so that the full 5000 bytes pass through the client; the
        // heartbeat then sends 300 bytes up.
        client.newCall(Request.Builder().url("${Constants.BASE_URL}/api/device/dev-1/manifest/active").build())
            .execute().use { it.body!!.string() }
        client.newCall(Request.Builder().url("${Constants.BASE_URL}/api/devices/dev-1/heartbeat")
            .post("h".repeat(300).toRequestBody()).build()).execute().close()

        usageCodes.add(500)
        var loop = startLoop()
        val first = reports.poll(10, TimeUnit.SECONDS)!!
        assertEquals("/api/devices/dev-1/data-usage/v2", first.path)
        assertEquals("Bearer key-1", first.getHeader("Authorization"))
        val sent = JSONObject(first.body.readUtf8())
        val categories = sent.getJSONObject("categories")
        assertTrue(categories.getJSONObject("manifest").getLong("down") >= 5000)
        assertTrue(categories.getJSONObject("heartbeat").getLong("up") >= 300)
        // The media category appears with 0 down, even though no media traffic was made.
        assertEquals(0L, categories.getJSONObject("media").getLong("down"))
        loop.cancelAndJoin()
        val store = DataUsageStore(context)
        // The 500 answer left the report marked pending in the store.
        assertTrue(store.hasPendingReport())

        // After a restart the pending report goes out at once, unchanged.
        usageCodes.add(201)
        loop = startLoop()
        val resent = reports.poll(10, TimeUnit.SECONDS)!!
        // The restarted loop sends the pending report first, with the same idempotency key, the
        // same sequence header and the same body.
        assertEquals(first.getHeader("X-Idempotency-Key"), resent.getHeader("X-Idempotency-Key"))
        assertEquals(first.getHeader("X-Report-Sequence"), resent.getHeader("X-Report-Sequence"))
        assertEquals(sent.toString(), resent.body.readUtf8())
        // Confirmed: the next cycle samples a new report with the next sequence number.
        usageCodes.add(200)
        val next = reports.poll(10, TimeUnit.SECONDS)!!
        loop.cancelAndJoin()
        // Once the 201 confirms the report, the next one has sequence n + 1 and a new idempotency
        // key.
        assertEquals(first.getHeader("X-Report-Sequence")!!.toInt() + 1, next.getHeader("X-Report-Sequence")!!.toInt())
        assertFalse(first.getHeader("X-Idempotency-Key") == next.getHeader("X-Idempotency-Key"))
    }

    @Test
    fun statusCodesMapToTheirOutcomes() {
        // 503 maps to FLAG_OFF rather than a transient error, and 302 counts as transient, not as
        // success.
        val expected = mapOf(
            200 to SubmitResult.SUCCESS, 201 to SubmitResult.SUCCESS, 409 to SubmitResult.DUPLICATE,
            503 to SubmitResult.FLAG_OFF, 404 to SubmitResult.INVARIANT_ERROR, 422 to SubmitResult.INVARIANT_ERROR,
            500 to SubmitResult.TRANSIENT_ERROR, 302 to SubmitResult.TRANSIENT_ERROR
        )
        expected.forEach { (code, result) -> assertEquals("$code", result, DataUsageSubmitter.mapHttpStatus(code)) }
    }
}
