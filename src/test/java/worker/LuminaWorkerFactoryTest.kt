/*
 * Runs four workers through LuminaWorkerFactory on a test WorkManager and checks what each one
 * does. Proof-of-play events are sent and removed, logs are uploaded, a stale asset file is
 * deleted along with its row, and a health report finishes. UploaderApp supplies the LogUploader
 * the log worker reaches through its entry point. The factory gets the credentials,
 * ProofOfPlayRepository, the database and the HTTP client. The server holds two queued JSON
 * bodies, which the proof-of-play batch and the log upload use in that order. The final request
 * count of 2 requires that the cleanup and health workers send nothing to it.
 */
package worker

import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.jaltevia.signage.Constants
import com.jaltevia.signage.CredentialsRepository
import com.jaltevia.signage.DeviceSettings
import com.jaltevia.signage.PlayEventEntity
import com.jaltevia.signage.ProofOfPlayRepository
import com.jaltevia.signage.cache.LuminaDatabase
import com.jaltevia.signage.logging.LogUploadWorker
import com.jaltevia.signage.logging.UploaderApp
import com.jaltevia.signage.network.HttpClientProvider
import com.jaltevia.signage.workers.AssetCleanupWorker
import com.jaltevia.signage.workers.HealthReportWorker
import com.jaltevia.signage.workers.ProofOfPlaySyncWorker
import kotlinx.coroutines.runBlocking
import logging.LogManager
import logging.LogUploader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(application = UploaderApp::class)
class LuminaWorkerFactoryTest {
    private val app = RuntimeEnvironment.getApplication() as UploaderApp

    /**
     * Enqueues one request and polls its state up to 100 times, 50 ms apart (about 5 s), returning
     * the first finished state; if none finishes it returns the last state read, so the caller's
     * assertion shows where the work got stuck.
     */
    private fun run(work: WorkManager, worker: Class<out ListenableWorker>): WorkInfo.State {
        val id: UUID = OneTimeWorkRequest.from(worker).also { work.enqueue(it).result.get() }.id
        repeat(100) {
            val state = work.getWorkInfoById(id).get()!!.state
            if (state.isFinished) return state
            Thread.sleep(50)
        }
        return work.getWorkInfoById(id).get()!!.state
    }

    @Test
    fun eachWorkerRunsThroughTheFactoryAndDoesItsWork() {
        // Two responses, one for each worker that sends a request to this server.
        val server = MockWebServer().apply { repeat(2) { enqueue(MockResponse().setBody("{}")) }; start() }
        Constants.BASE_URL = server.url("").toString().trimEnd('/')
        val credentials = CredentialsRepository(app)
        credentials.getPreferences()!!.edit().putString("device_id", "dev-1").putString("device_key", "key-1").commit()
        HttpClientProvider.credentials = credentials
        HttpClientProvider.reset()
        // ProofOfPlayRepository is an object, so its credentials are set directly instead of
        // through the factory.
        ProofOfPlayRepository.credentials = credentials
        val db = LuminaDatabase.getInstance(app)
        val settings = DeviceSettings(app)
        app.uploader = LogUploader(app, LogManager(app, settings).apply { append("tick"); flush() }, settings, credentials)
        // The client is fetched after the reset, so the factory's workers reach the mock server as
        // dev-1.
        val factory = LuminaWorkerFactory(credentials, ProofOfPlayRepository, db, HttpClientProvider.get(app))
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setWorkerFactory(factory).setExecutor(SynchronousExecutor()).build())
        val work = WorkManager.getInstance(app)

        // One event with the current time; the sync worker must send it and remove it, leaving the
        // count at 0.
        runBlocking { db.playEventDao().insert(PlayEventEntity(0L, "dev-1", 7, "Promo", "image", 3, 10_000L, System.currentTimeMillis())) }
        assertEquals(WorkInfo.State.SUCCEEDED, run(work, ProofOfPlaySyncWorker::class.java))
        assertEquals("/api/devices/dev-1/proof-of-play/batch", server.takeRequest().path)
        assertEquals(0, runBlocking { db.playEventDao().count() })

        assertEquals(WorkInfo.State.SUCCEEDED, run(work, LogUploadWorker::class.java))
        assertEquals("/api/devices/dev-1/logs", server.takeRequest().path)

        val stale = File(app.filesDir, "old.mp4").apply { writeText("x") }
        // Eight days back: 8 × 24 × 3600 × 1000 = 691,200,000 ms before now.
        val old = System.currentTimeMillis() - 8L * 24 * 3600 * 1000
        // Raw SQL adds a VERIFIED asset row for manifest hash 'gone', completed and created eight
        // days ago and pointing at the stale file; the cleanup run must delete both the file and
        // the row.
        db.openHelper.writableDatabase.execSQL(
            "INSERT INTO manifest_assets (deviceId, manifestHash, assetKey, assetType, url, localPath, state, bytesDownloaded, duration, volume, position, createdAt, completedAt) " +
                "VALUES ('dev-1', 'gone', 'a1', 'video', 'u', ?, 'VERIFIED', 1, 0, 0, 0, ?, ?)", arrayOf<Any?>(stale.path, old, old))
        assertEquals(WorkInfo.State.SUCCEEDED, run(work, AssetCleanupWorker::class.java))
        assertFalse(stale.exists())
        db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM manifest_assets").use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }

        assertEquals(WorkInfo.State.SUCCEEDED, run(work, HealthReportWorker::class.java))
        assertTrue(server.requestCount == 2)
        server.shutdown()
    }
}
