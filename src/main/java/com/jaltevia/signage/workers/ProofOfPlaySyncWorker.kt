/*
 * Runs one sync pass through the repository, passing it the application context, and maps the
 * outcome onto a WorkManager result.
 */
package com.jaltevia.signage.workers

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.jaltevia.signage.ProofOfPlayRepository

/**
 * WorkManager worker that syncs ProofOfPlay data through the repository,
 * asking for a retry when the sync fails.
 */
class ProofOfPlaySyncWorker(
    appContext: Context,
    params: WorkerParameters,
    private val proofOfPlayRepo: ProofOfPlayRepository
) : CoroutineWorker(appContext, params) {

    companion object {
        /**
         * Shared log tag for every message this worker writes.
         */
        private const val TAG = "ProofOfPlaySyncWorker"
    }

    /**
     * This method makes no dispatcher switch of its own, so the sync call starts in the worker's
     * default coroutine context.
     */
    override suspend fun doWork(): Result {
        return try {
            Log.i(TAG, "ProofOfPlay sync started")
            proofOfPlayRepo.sync(applicationContext)
            Log.i(TAG, "ProofOfPlay sync complete")
            Result.success()
        } catch (e: Exception) {
            Log.w(TAG, "ProofOfPlay sync failed \u2014 will retry: ${e.message}")
            Result.retry()
        }
    }
}
