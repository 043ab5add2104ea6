/*
 * Checks LogManager's file rotation under a storage cap set in DeviceSettings, then LogUploader's
 * posting of those files to a MockWebServer. The asserted lengths show each line takes 1024 bytes
 * on disk, so 5 × 1024 lines make 5 MiB. Those must end as a full 2 MiB file and a 1 MiB file in
 * kestrel_logs. The server answers 500 and then 200, so the first upload fails and leaves both
 * files. The second succeeds, and afterwards only a file with the second file's name is left.
 */
package logging

import android.content.Context
import com.jaltevia.signage.Constants
import com.jaltevia.signage.CredentialsRepository
import com.jaltevia.signage.DeviceSettings
import com.jaltevia.signage.network.HttpClientProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun logsRotateAtTwoMebibytesWithinTheCapAndTheUploadPostsThem() {
        val settings = DeviceSettings(context)
        // The cap of 3 is what limits the kept files to 2 MiB plus 1 MiB.
        settings.prefs.edit().putInt(settings.logStorageCapMbKey, 3).commit()
        val logs = LogManager(context, settings)
        val line = "L".repeat(1023)
        repeat(5 * 1024) { logs.append(line) }
        // Flushing first makes the file lengths read below include every appended line.
        logs.flush()

        // 5 MiB written: files rotated at 2 MiB, the oldest dropped to stay near the 3 MB cap.
        val files = logs.logFiles()
        assertEquals(2, files.size)
        assertEquals(2L * 1024 * 1024, files[0].length())
        assertEquals(1L * 1024 * 1024, files[1].length())
        assertEquals("kestrel_logs", files[0].parentFile!!.name)

        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setResponseCode(200))
        server.start()
        Constants.BASE_URL = server.url("").toString().trimEnd('/')
        val credentials = CredentialsRepository(context)
        credentials.getPreferences()!!.edit().putString("device_id", "dev-1").putString("device_key", "key-1").commit()
        HttpClientProvider.credentials = credentials
        HttpClientProvider.reset()
        val uploader = LogUploader(context, logs, settings, credentials)

        // The 500 makes uploadLogs return false, and both files stay on disk for a later attempt.
        assertFalse(uploader.uploadLogs(null))
        assertEquals(2, logs.logFiles().size)
        assertTrue(uploader.uploadLogs("cmd-7"))
        server.takeRequest()
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("/api/devices/dev-1/logs", request.path)
        val body = JSONObject(request.body.readUtf8())
        assertEquals("cmd-7", body.getString("commandId"))
        assertEquals(files.map { it.name }, (0 until 2).map { body.getJSONArray("files").getJSONObject(it).getString("name") })
        // The second file's 1 MiB goes into the request whole, as its content string.
        assertEquals(1024 * 1024, body.getJSONArray("files").getJSONObject(1).getString("content").length)
        assertEquals(listOf(files[1].name), logs.logFiles().map { it.name })
        server.shutdown()
    }
}
