/*
 * Aliases and extension properties that give AssetManager, DownloadContext and their members the
 * names PublishSyncJob uses, plus downloadAsset, which runs one AssetDownloadTask inside its own
 * coroutine scope.
 */
package app.download

import app.manifest.ManifestAsset
import app.manifest.ManifestStore
import com.jaltevia.signage.CredentialsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.Semaphore

/** PublishSyncJob's names for AssetManager, DownloadContext and their parts. */
typealias PlaybackController = AssetManager
typealias AssetDownloader = DownloadContext

/**
 * Each property just reads the wrapped member on every access, so it always reflects that member's
 * current value.
 */
val AssetManager.manifestStore: ManifestStore get() = scheduler
val AssetManager.assetDownloader: DownloadContext get() = downloadContext
val AssetManager.assetIndex: AssetIndex get() = assetCache
val AssetManager.assetGc: AssetCacheHolder get() = holderCache
val AssetManager.deviceConfig: CredentialsRepository get() = primaryStore
val AssetCacheHolder.index: AssetIndex get() = cache
val DownloadContext.semaphore: Semaphore get() = downloadSemaphore

/**
 * The auth token that callers ask for is the repository's device key.
 */
fun CredentialsRepository.authToken(): String? = deviceKey()

/** Downloads one asset into the cache ([AssetDownloadTask]). */
@Suppress("UNCHECKED_CAST")
suspend fun DownloadContext.downloadAsset(asset: ManifestAsset): DownloadResult =
    coroutineScope(AssetDownloadTask(this, asset, null) as suspend CoroutineScope.() -> DownloadResult)
