package worker

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.jaltevia.signage.DeviceCredentials
import com.jaltevia.signage.DeviceStateStore
import com.jaltevia.signage.ProofOfPlayRepository
import com.jaltevia.signage.cache.LuminaDatabase
import com.jaltevia.signage.logging.LogUploadWorker
import com.jaltevia.signage.workers.AssetCleanupWorker
import com.jaltevia.signage.workers.HealthReportWorker
import com.jaltevia.signage.workers.ProofOfPlaySyncWorker
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Builds the app's workers with what they need from the DI graph; WorkManager gets it through
 * App's Configuration.Provider. Other class names are left to WorkManager's default factory.
 */
class LuminaWorkerFactory(
    private val credentials: DeviceCredentials,
    private val proofOfPlayRepository: ProofOfPlayRepository,
    private val database: LuminaDatabase,
    private val httpClient: OkHttpClient
) : WorkerFactory() {

    override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters): ListenableWorker? =
        when (workerClassName) {
            AssetCleanupWorker::class.java.name -> AssetCleanupWorker(appContext, workerParameters, credentials, database)
            HealthReportWorker::class.java.name -> HealthReportWorker(appContext, workerParameters, credentials, httpClient)
            ProofOfPlaySyncWorker::class.java.name -> ProofOfPlaySyncWorker(appContext, workerParameters, proofOfPlayRepository)
            LogUploadWorker::class.java.name -> LogUploadWorker(appContext, workerParameters)
            else -> null
        }

    companion object {
        /**
         * Enqueues the periodic work: proof-of-play sync every 15 minutes, the health report every
         * hour, asset clean-up daily, and the log upload as the log settings' upload schedule says
         * ("hourly", "daily"; "manual" uploads only on the get_logs command).
         */
        fun schedule(context: Context, settings: DeviceStateStore) {
            val work = WorkManager.getInstance(context)
            work.enqueueUniquePeriodicWork("proof_of_play_sync", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<ProofOfPlaySyncWorker>(15, TimeUnit.MINUTES).build())
            work.enqueueUniquePeriodicWork("health_report", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<HealthReportWorker>(1, TimeUnit.HOURS).build())
            work.enqueueUniquePeriodicWork("asset_cleanup", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<AssetCleanupWorker>(1, TimeUnit.DAYS).build())
            val logHours = when (settings.getLogConfig().uploadSchedule) {
                "hourly" -> 1L
                "daily" -> 24L
                else -> 0L
            }
            if (logHours == 0L) {
                work.cancelUniqueWork("log_upload")
            } else {
                work.enqueueUniquePeriodicWork("log_upload", ExistingPeriodicWorkPolicy.UPDATE,
                    PeriodicWorkRequestBuilder<LogUploadWorker>(logHours, TimeUnit.HOURS).build())
            }
        }
    }
}
