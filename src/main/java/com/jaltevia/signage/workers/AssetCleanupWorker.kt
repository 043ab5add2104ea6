/*
 * Deletes asset rows older than a seven-day cutoff as a WorkManager job on the IO dispatcher: the
 * DAO returns the stale ids, then each id is fetched again and its row deleted.
 */
package com.jaltevia.signage.workers

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.jaltevia.signage.DeviceCredentials
import com.jaltevia.signage.cache.LuminaDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AssetCleanupWorker(
    appContext: Context,
    params: WorkerParameters,
    private val credentials: DeviceCredentials,
    private val db: LuminaDatabase
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            Log.i("AssetCleanupWorker", "Asset cleanup started")

            // Now minus 604,800,000 ms; the Long suffix keeps the arithmetic 64-bit.
            val staleThreshold = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000L)
            val staleIds = db.assetDao().getStaleAssetIds(staleThreshold)

            for (id in staleIds) {
                val asset = db.assetDao().getById(id)
                // Ids with no row at lookup time are skipped.
                if (asset != null) {
                    db.assetDao().delete(asset)
                }
            }

            Log.i("AssetCleanupWorker", "Asset cleanup complete: ${staleIds.size} stale assets removed")
            Result.success()
        } catch (e: Exception) {
            Log.e("AssetCleanupWorker", "Asset cleanup failed: ${e.message}")
            // Failure, not retry: WorkManager will not rerun this attempt.
            Result.failure()
        }
    }
}
