/*
 * Runs one log upload as a WorkManager job, maps a false result or any exception to a retry, and
 * maps only a true result to success.
 */
package com.jaltevia.signage.logging

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import dagger.hilt.android.EntryPointAccessors

/**
 * Background Worker that triggers LogUploader.uploadLogs().
 * A failed or throwing upload asks WorkManager to retry later.
 */
class LogUploadWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    override fun doWork(): Result {
        return try {
            val appContext = applicationContext.applicationContext
            // This worker is built by WorkManager rather than Hilt, so the uploader is looked up
            // from the application's Hilt component each time the job runs.
            val entryPoint = EntryPointAccessors.fromApplication(
                appContext,
                EntryPoints.LogUploaderEntryPoint::class.java
            )
            val uploader = entryPoint.logUploader()

            // Passes null as the argument. What null selects is decided inside uploadLogs.
            val success = uploader.uploadLogs(null)

            if (success) Result.success() else Result.retry()
        } catch (e: Exception) {
            Log.e("LogUploadWorker", "Worker failed: ${e.message}", e)
            Result.retry()
        }
    }
}
