/*
 * WorkManager job that logs a start message on the IO dispatcher and reports success.
 */
package com.jaltevia.signage.workers

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.jaltevia.signage.DeviceCredentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class HealthReportWorker(
    appContext: Context,
    params: WorkerParameters,
    private val credentials: DeviceCredentials,
    private val httpClient: OkHttpClient
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            Log.i("HealthReportWorker", "Health report started")
            // No other step runs before success is returned.
            Result.success()
        } catch (e: Exception) {
            Log.e("HealthReportWorker", "Health report error: ${e.message}")
            // Unlike the cleanup job, an exception here asks WorkManager to retry the work later
            // under its backoff policy.
            Result.retry()
        }
    }
}
