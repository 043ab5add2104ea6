/*
 * Takes a publish from download through checksum verification to activation, then removes stored
 * files the new manifest no longer uses. applyPublish drives the stages in order. It saves the
 * pending manifest, fills the cache through downloadAll, and checks each asset with verify and
 * sha256Hex. Only after every check passes does it call manifestStore.activate and run the two
 * cleanup helpers. downloadAll and PublishSyncJob both bound parallel downloads with a semaphore.
 * They update shared counters under one lock per run.
 */
package app.download

import android.util.Log
import com.jaltevia.signage.reportManifestActive
import com.jaltevia.signage.reportManifestReady
import com.jaltevia.signage.PlaybackErrorReporter
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import app.manifest.DeviceManifest
import app.manifest.ManifestAsset
import s5.PlayerState
import s5.StatusReporter

/**
 * Downloads all assets in parallel. The downloader's semaphore limits how many
 * downloads run at once; after each asset the completed percentage is reported.
 */
suspend fun AssetDownloader.downloadAll(
    assets: List<ManifestAsset>,
    onProgress: (Int) -> Unit,
): List<DownloadResult> {
    // All async children share this lock, completed and downloadedBytes, so each increment and its
    // progress report happen as one step.
    val lock = Any()
    var completed = 0
    var downloadedBytes = 0L
    // The counters also go to the device settings, where the heartbeat and the MQTT progress
    // message read them.
    val settings = com.jaltevia.signage.DeviceSettings(appContext)
    // Assets without a size add 0, so totalBytes can be lower than what is actually written.
    val totalBytes = assets.sumOf { it.sizeBytes ?: 0L }
    return coroutineScope {
        // When the list is empty no child is started and nothing divides by assets.size.
        assets.map { asset ->
            async(Dispatchers.IO) {
                // Acquired before the try so the finally block only releases a permit this child
                // actually holds.
                semaphore.acquire()
                try {
                    val result = withContext(Dispatchers.IO) { downloadAsset(asset) }
                    synchronized(lock) {
                        completed++
                        if (result.success) {
                            // Only successful downloads add bytes, while completed also counts
                            // failures; e.g. 3 finished with one failed gives completed 3 but
                            // bytes from two assets.
                            downloadedBytes += asset.sizeBytes ?: 0L
                        }
                        // Integer division rounds down: 3 of 7 done gives 300 / 7 = 42.
                        val percent = completed * 100 / assets.size
                        onProgress(percent)
                        settings.setPublishProgress(percent, completed, assets.size, downloadedBytes, totalBytes)
                        Log.d("PublishSwitcher", "Download progress: $completed/${assets.size} ($percent%)")
                    }
                    result
                } finally {
                    semaphore.release()
                }
            }
        }.awaitAll()
    }
}

/**
 * Runs a received publish through download, verification and activation.
 *
 * Download and verification failures discard the pending manifest; every failure
 * is reported to the backend and the function returns false. After activation,
 * assets no longer referenced and all temp files are deleted, and
 * onActivated is invoked. Returns true if the publish is active afterwards
 * (also when it already was).
 */
suspend fun PlaybackController.applyPublish(manifest: DeviceManifest, manifestJson: String): Boolean = coroutineScope {
    val publishId = manifest.publishId
    val backendUrl = com.jaltevia.signage.Constants.BASE_URL
    // Without a device id or token no error report could be sent, so the publish is refused
    // silently.
    val deviceId = deviceConfig.deviceId() ?: return@coroutineScope false
    val token = deviceConfig.authToken() ?: return@coroutineScope false
    // baseUrl is set to the publish id after a successful activation below, so a repeated publish
    // returns true without downloading anything.
    if (publishId == baseUrl) {
        Log.d("PublishSwitcher", "Publish already activated: publishId=$publishId — skipping")
        return@coroutineScope true
    }

    // ── Stage 1: Download ─────────────────────────────────────────────
    Log.i("PublishSwitcher", "Publish received: publishId=$publishId assets=${manifest.assets.size}")
    StatusReporter.report(PlayerState.DOWNLOADING, "publish v=$publishId")
    // Stored as pending before any download so activate(publishId) can find it later; both failure
    // branches below delete it again.
    manifestStore.savePending(manifestJson, publishId)
    val results = withContext(Dispatchers.IO) {
        assetDownloader.downloadAll(manifest.assets) { percent -> onProgress?.invoke(percent) }
    }

    val failures = results.filter { !it.success }
    if (failures.isNotEmpty()) {
        // Only the first three failed ids go into the message, to keep it short for large
        // publishes.
        val detail = "Download failed for ${failures.size} assets: ${failures.take(3).joinToString { it.assetId }}"
        Log.e("PublishSwitcher", detail)
        // Synchronizes on manifestStore so the deletion does not interleave with other code that
        // locks the same store.
        synchronized(manifestStore) {
            manifestStore.pendingFile(publishId).delete()
        }
        StatusReporter.report(PlayerState.ERROR, detail)
        onFailure?.invoke(detail)
        val failedAssetId = failures.firstOrNull()?.assetId
        withContext(Dispatchers.IO) {
            PlaybackErrorReporter(manifest, "download_failed", "DOWNLOAD_ERROR", detail, failedAssetId, backendUrl, deviceId, token).report()
        }
        return@coroutineScope false
    }

    // ── Stage 2: Verify ────────────────────────────────────────────────
    StatusReporter.report(PlayerState.VERIFYING, "checksums v=$publishId")
    // Each asset is checked against the download results, and cached paths cover assets that were
    // not downloaded in this run.
    val verifyResults = manifest.assets.map { asset -> verify(asset, results) }
    // NO_CHECKSUM counts as a pass: such an asset has only been checked for existence and size.
    val failedVerify = verifyResults.filter {
        it.status != VerifyStatus.PASSED && it.status != VerifyStatus.NO_CHECKSUM
    }
    if (failedVerify.isNotEmpty()) {
        val detail = "Verification failed: ${failedVerify.joinToString { it.assetId }}"
        Log.e("PublishSwitcher", detail)
        synchronized(manifestStore) {
            manifestStore.pendingFile(publishId).delete()
        }
        StatusReporter.report(PlayerState.ERROR, detail)
        onFailure?.invoke(detail)
        val failedAssetId = failedVerify.firstOrNull()?.assetId
        withContext(Dispatchers.IO) {
            PlaybackErrorReporter(manifest, "verify_failed", "CHECKSUM_MISMATCH", detail, failedAssetId, backendUrl, deviceId, token).report()
        }
        return@coroutineScope false
    }
    Log.i("PublishSwitcher", "All ${manifest.assets.size} assets verified ✓")
    withContext(Dispatchers.IO) {
        // Verification has failed for no asset at this point, so checksumsPassed and
        // checksumsTotal carry the same count.
        reportManifestReady(baseUrl = backendUrl, deviceId = deviceId, manifestVersion = manifest.manifestVersion, token = token, publishId = manifest.publishId, checksumsPassed = verifyResults.size, checksumsTotal = manifest.assets.size)
    }

    // ── Stage 3: Activation ────────────────────────────────────────────
    StatusReporter.report(PlayerState.READY, "all assets verified")
    // Activation happens only after every asset exists locally and has passed its checks.
    val activated = manifestStore.activate(publishId)
    if (!activated) {
        val detail = "Manifest activation failed for v=$publishId"
        Log.e("PublishSwitcher", detail)
        onFailure?.invoke(detail)
        withContext(Dispatchers.IO) {
            PlaybackErrorReporter(manifest, "activation_failed", "ACTIVATE_ERROR", detail, null, backendUrl, deviceId, token).report()
        }
        return@coroutineScope false
    }
    withContext(Dispatchers.IO) {
        reportManifestActive(baseUrl = backendUrl, deviceId = deviceId, manifestVersion = manifest.manifestVersion, token = token, publishId = manifest.publishId)
    }
    StatusReporter.report(PlayerState.PLAYING, "content active")
    // Recorded only after activation succeeded, so a failed attempt can be retried with the same
    // publish id.
    baseUrl = publishId
    Log.i("PublishSwitcher", "Manifest ACTIVATED: v=$publishId publishId=${manifest.publishId} ✓")

    // ── Stage 4: Cleanup ───────────────────────────────────────────────
    collectUnreferencedAssets(manifest.assets.map { it.assetId }.toSet())
    cleanTempFiles()

    // Called last, after cleanup, so the callback sees the cache already trimmed to the new
    // manifest.
    onActivated?.invoke(manifest)
    true
}

/**
 * The result carries a path only for PASSED and NO_CHECKSUM; every failing status carries a
 * message and a null path.
 */
private fun PlaybackController.verify(asset: ManifestAsset, results: List<DownloadResult>): AssetCheck {
    // Prefer the path reported by the download, fall back to the asset index.
    val path = results.firstOrNull { it.assetId == asset.assetId }?.path
        ?: assetIndex.cachedPath(asset.assetId)
        ?: return AssetCheck(asset.assetId, VerifyStatus.MISSING, "No local path for asset ${asset.assetId}", null)

    val file = File(path)
    // A zero-length file counts as missing, so an empty leftover from an interrupted download
    // never passes.
    if (!file.exists() || file.length() == 0L)
        return AssetCheck(asset.assetId, VerifyStatus.MISSING, "File not found: $path", null)

    val expectedSize = asset.sizeBytes
    // The size check is skipped when the manifest gives no size or a size of 0 or less.
    if (expectedSize != null && expectedSize > 0 && file.length() != expectedSize) {
        return AssetCheck(asset.assetId, VerifyStatus.SIZE_MISMATCH,
            "Expected ${expectedSize} bytes, got ${file.length()}", null)
    }

    val hash = asset.checksumSha256
    // With no checksum, passing the size check above is enough.
    if (hash == null || hash.isBlank()) {
        Log.d("AssetVerifier", "✓ ${asset.assetId} (size-only, no checksum)")
        return AssetCheck(asset.assetId, VerifyStatus.NO_CHECKSUM, null, path)
    }

    val computed = sha256Hex(file)
    if (computed == null) {
        Log.w("AssetVerifier", "SHA-256 computation failed for ${asset.assetId}")
        // A hash that cannot be computed fails like a mismatch: an expected checksum is never
        // passed unverified.
        return AssetCheck(asset.assetId, VerifyStatus.HASH_MISMATCH, "Hash computation failed", null)
    }

    // Case is ignored because the computed hex is lowercase, while the manifest value may be
    // uppercase.
    return if (computed.equals(hash, ignoreCase = true)) {
        Log.d("AssetVerifier", "✓ ${asset.assetId} (sha256 verified)")
        AssetCheck(asset.assetId, VerifyStatus.PASSED, null, path)
    } else {
        AssetCheck(asset.assetId, VerifyStatus.HASH_MISMATCH,
            "Expected $hash, got $computed", null)
    }
}

/**
 * Returns null on any exception, such as an unreadable file, and never throws to the caller.
 */
private fun sha256Hex(file: File): String? {
    return try {
        val digest = MessageDigest.getInstance("SHA-256")
        // The file is read in 32 KiB blocks, so large videos are never held in memory whole.
        FileInputStream(file).use { fis ->
            val buf = ByteArray(32_768)
            var len: Int
            while (fis.read(buf).also { len = it } != -1) digest.update(buf, 0, len)
        }
        // Each byte becomes two lowercase hex digits, so a 32-byte digest gives a 64-character
        // string.
        digest.digest().joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        Log.w("AssetVerifier", "SHA-256 failed for ${file.name}: ${e.message}")
        null
    }
}

/** Deletes stored assets whose ids are not in [keep]; does nothing when [keep] is empty. */
private fun PlaybackController.collectUnreferencedAssets(keep: Set<String>) {
    val index = assetGc.index
    // An empty keep set would mark every stored file as unreferenced, so the method returns before
    // deleting anything.
    if (keep.isEmpty()) {
        Log.w("AssetGC", "GC skipped — empty keep set (safety guard)")
        return
    }
    // Zero-length files and directories are left out, so they are never collected here.
    val storedIds = index.assetsDir.listFiles()
        ?.filter { it.isFile && it.length() > 0L }
        ?.map { it.nameWithoutExtension }
        ?: emptyList()
    // Files are named by AssetIndex.toFileName, so the kept ids are compared in that form.
    val keptNames = keep.map { AssetIndex.toFileName(it) }.toSet()
    // Compared by file name without its extension, e.g. a stored name is deleted only if no kept
    // id maps to that name.
    val unreferenced = storedIds.filter { it !in keptNames }
    if (unreferenced.isEmpty()) {
        Log.d("AssetGC", "GC: nothing to collect (${storedIds.size} assets all referenced)")
        return
    }
    var deleted = 0
    // One failing deletion is logged and the loop continues with the next id.
    for (assetId in unreferenced) {
        try {
            val path = index.pathOf(assetId)
            if (path != null) {
                File(path).delete()
                Log.d("AssetIndex", "Deleted asset: $assetId")
            }
            deleted++
        } catch (e: Exception) {
            Log.w("AssetGC", "GC: failed to delete $assetId: ${e.message}")
        }
    }
    // Bytes are converted to whole megabytes by integer division, so 5,000,000 bytes logs as 4MB.
    val remainingBytes = index.assetsDir.listFiles()?.sumOf { it.length() } ?: 0L
    Log.i("AssetGC", "GC: deleted $deleted/${unreferenced.size} unreferenced assets — ${remainingBytes / 1_048_576}MB remaining")
}

private fun PlaybackController.cleanTempFiles() {
    // A null listing, such as a missing temp directory, ends the method without logging.
    val tempFiles = assetGc.index.tempDir.listFiles() ?: return
    var cleaned = 0
    for (file in tempFiles) {
        try {
            // The loop is counted and caught per file, so one failure does not stop the rest of
            // the directory from being cleaned.
            file.delete()
            cleaned++
        } catch (e: Exception) {
        }
    }
    if (cleaned > 0) {
        Log.i("AssetGC", "GC: cleaned $cleaned temp files")
    }
}

/**
 * Downloads [assets] in parallel, at most as many at once as [ctx]'s semaphore allows. Under
 * [mutex] it counts successes in [completed] and failures in [failed] and hands [onProgress] the
 * percentage done after each asset. Run as `coroutineScope(job)`.
 */
class PublishSyncJob(
    private val assets: List<ManifestAsset>,
    private val ctx: DownloadContext,
    private val mutex: Any,
    private val completed: kotlin.jvm.internal.Ref.IntRef,
    private val failed: kotlin.jvm.internal.Ref.IntRef,
    private val onProgress: (Any?) -> Unit,
) : suspend (CoroutineScope) -> List<DownloadResult> {
    /**
     * The scope is passed in, so the job's children belong to the caller's coroutineScope and are
     * cancelled with it.
     */
    override suspend fun invoke(scope: CoroutineScope): List<DownloadResult> = assets.map { asset ->
        scope.async(Dispatchers.IO) {
            ctx.semaphore.acquire()
            // The permit is released before the lock is taken, so a slow progress callback never
            // holds a download slot.
            val result = try { ctx.downloadAsset(asset) } finally { ctx.semaphore.release() }
            synchronized(mutex) {
                // Failures advance progress as well: with 4 assets, 2 successes and 1 failure
                // report (2 + 1) * 100 / 4 = 75.
                if (result.success) completed.element++ else failed.element++
                onProgress((completed.element + failed.element) * 100 / assets.size)
            }
            result
        }
    }.awaitAll()
}
