/*
 * Suspending helpers for a playback engine: a manifest poll loop, a download step for assets not
 * yet in the cache store, and a pass-through from a channel flow into a collector. Each runs in
 * the caller's coroutine scope, so cancelling that scope stops polling, downloading and emission.
 */
package com.jaltevia.signage

import android.util.Log
import app.download.DownloadContext
import app.download.DownloadResult
import app.download.PublishSyncJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.isActive
import app.manifest.ManifestAsset

// Polls until the scope is cancelled; after an error it waits the idle interval.
suspend fun CoroutineScope.pollLoop(engine: PlaybackEngine, deviceId: String) {
    while (isActive) {
        val interval = try {
            engine.pollManifest(Constants.BASE_URL, deviceId)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("PlaybackEngineV2", "Poll error: ${e.message}")
            engine.idlePollMs
        }
        delay(interval)
    }
}

suspend fun CoroutineScope.downloadMissingAssets(
    assets: List<ManifestAsset>,
    ctx: DownloadContext,
    controller: androidx.lifecycle.d1_2,
): List<DownloadResult> {
    // An asset counts as missing when the cache store lookup for its id returns null.
    val missing = assets.filter { ctx.cacheStore.lookup(it.assetId) == null }
    if (missing.isEmpty()) {
        Log.i("AssetDownloader", "All ${assets.size} assets already on disk")
        return assets.map { DownloadResult(it.assetId, true, ctx.cacheStore.lookup(it.assetId)) }
    }

    Log.i("AssetDownloader", "Downloading ${missing.size}/${assets.size} assets (${assets.size - missing.size} cached)")

    val completed = kotlin.jvm.internal.Ref.IntRef()
    val failed    = kotlin.jvm.internal.Ref.IntRef()
    val mutex = Any()
    val job = PublishSyncJob(missing, ctx, mutex, completed, failed, controller)

    // The job runs as the block of a child coroutineScope, which returns only after the job and
    // every coroutine it launches have finished; the shared counters and mutex object are handed
    // to it.
    val result: List<DownloadResult> = coroutineScope(job)

    // Downloaded results first, then every asset that was already cached
    return result + assets.filter { asset -> result.none { r -> r.assetId == asset.assetId } }
        .map { DownloadResult(it.assetId, true, ctx.cacheStore.lookup(it.assetId)) }
}

// Emits everything the channel flow produces in this scope to the collector.
@OptIn(InternalCoroutinesApi::class)
suspend fun <T> CoroutineScope.combineAndSend(collector: FlowCollector<T>, factory: ChannelFlow<T>) {
    collector.emitAll(factory.produceImpl(this))
}
