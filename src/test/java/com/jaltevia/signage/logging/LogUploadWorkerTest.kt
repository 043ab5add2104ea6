/*
 * Runs LogUploadWorker on a synchronous test WorkManager, with UploaderApp serving as the Hilt
 * generated component so that the worker's entry point returns a LogUploader built here. The mock
 * server answers 503 and then 200, and the two work requests run in that order. The first run must
 * therefore end in a retry and the second in success. HttpClientProvider is reset after BASE_URL
 * and the credentials are set, so its client sends to the mock server as dev-1.
 */
package com.jaltevia.signage.logging

import android.app.Application
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.jaltevia.signage.Constants
import com.jaltevia.signage.CredentialsRepository
import com.jaltevia.signage.DeviceSettings
import com.jaltevia.signage.network.HttpClientProvider
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import logging.LogManager
import logging.LogUploader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The application's component, as the DI graph gives it to the worker's entry point. */
class UploaderApp : Application(), GeneratedComponentManager<Any> {
    /**
     * Must be assigned before any worker runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var uploader: LogUploader
    /**
     * The component implements the LogUploaderEntryPoint interface, so an entry point lookup made
     * from this application reaches logUploader().
     */
    override fun generatedComponent(): Any = object : GeneratedComponent, EntryPoints.LogUploaderEntryPoint {
        override fun logUploader() = uploader
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = UploaderApp::class)
class LogUploadWorkerTest {
    @Test
    fun theWorkerUploadsThroughTheEntryPointAndRetriesOnFailure() {
        val app = org.robolectric.RuntimeEnvironment.getApplication() as UploaderApp
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setResponseCode(200))
        server.start()
        Constants.BASE_URL = server.url("").toString().trimEnd('/')
        val credentials = CredentialsRepository(app)
        credentials.getPreferences()!!.edit().putString("device_id", "dev-1").putString("device_key", "key-1").commit()
        HttpClientProvider.credentials = credentials
        HttpClientProvider.reset()
        val settings = DeviceSettings(app)
        // flush puts "boot ok" on disk before the upload reads the files, which the request body
        // check later relies on.
        val logs = LogManager(app, settings).apply { append("boot ok"); flush() }
        app.uploader = LogUploader(app, logs, settings, credentials)
        // The SynchronousExecutor runs each work request on the enqueuing thread, so the
        // result.get() calls below return only after the attempt has finished.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val work = WorkManager.getInstance(app)

        val failed = OneTimeWorkRequestBuilder<LogUploadWorker>().build()
        work.enqueue(failed).result.get()
        // After the 503 the work is back in ENQUEUED with one attempt counted: the worker asked to
        // retry rather than failing.
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfoById(failed.id).get()!!.state)
        assertEquals(1, work.getWorkInfoById(failed.id).get()!!.runAttemptCount)

        val done = OneTimeWorkRequestBuilder<LogUploadWorker>().build()
        work.enqueue(done).result.get()
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(done.id).get()!!.state)
        // The first recorded request belongs to the 503 attempt; the second is the successful one
        // whose path and body are checked.
        server.takeRequest()
        val request = server.takeRequest()
        assertEquals("/api/devices/dev-1/logs", request.path)
        assertTrue(request.body.readUtf8().contains("boot ok"))
        server.shutdown()
    }
}
