/*
 * Starts BackgroundJobs on an UploaderApp whose LogUploader is built from real settings and
 * credentials, with WorkManager in test mode on a SynchronousExecutor. The first start launches
 * the shared data-usage loop and enqueues four unique periodic jobs. A second start, after the log
 * schedule is switched to manual, keeps the same loop job and cancels log_upload.
 */
package com.jaltevia.signage

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.jaltevia.signage.logging.UploaderApp
import datausage2.DataUsageSubmitter
import logging.LogManager
import logging.LogUploader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import worker.LuminaWorkerFactory

@RunWith(RobolectricTestRunner::class)
@Config(application = UploaderApp::class)
class BackgroundJobsTest {
    @Test
    fun startRunsTheDataUsageLoopAndEnqueuesThePeriodicWorkAsTheLogSettingsSay() {
        val app = RuntimeEnvironment.getApplication() as UploaderApp
        val settings = DeviceSettings(app)
        // daily makes log_upload one of the enqueued jobs.
        settings.prefs.edit().putString(settings.logUploadScheduleKey, "daily").commit()
        app.uploader = LogUploader(app, LogManager(app, settings), settings, CredentialsRepository(app))
        // A synchronous executor, so each enqueue is recorded before the test reads the states.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val work = WorkManager.getInstance(app)
        // single() fails unless exactly one work item exists under the name.
        fun state(name: String) = work.getWorkInfosForUniqueWork(name).get().single().state

        BackgroundJobs.start(app)
        try {
            val loop = DataUsageSubmitter.sharedJob!!
            assertTrue(loop.isActive)
            for (name in listOf("proof_of_play_sync", "health_report", "asset_cleanup", "log_upload")) {
                assertEquals(name, WorkInfo.State.ENQUEUED, state(name))
            }
            // A second start keeps the running loop; "manual" uploads stop the periodic log upload.
            settings.prefs.edit().putString(settings.logUploadScheduleKey, "manual").commit()
            BackgroundJobs.start(app)
            assertSame(loop, DataUsageSubmitter.sharedJob)
            assertEquals(WorkInfo.State.CANCELLED, state("log_upload"))
        } finally {
            // The loop is cancelled in finally so it does not keep running after the test.
            DataUsageSubmitter.sharedJob?.cancel()
        }
    }
}
