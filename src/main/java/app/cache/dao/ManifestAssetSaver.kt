package app.cache.dao

import com.jaltevia.signage.cache.ManifestAssetEntity
import com.jaltevia.signage.cache.ManifestEntity
import kotlin.coroutines.Continuation

suspend fun saveManifestAssets(
    repository: ManifestDaoImpl,
    deviceId: String,
    manifest: ManifestEntity,
    assets: List<ManifestAssetEntity>,
) {
    // ManifestDao.resetForNewManifest's body: the device's old assets go, then the manifest and
    // its assets are written.
    repository.deleteAllAssetsForDevice(deviceId)
    repository.upsertManifest(manifest)
    repository.insertAssets(assets)
}

/** The transaction block of resetForNewManifest; completion is unused. */
class ManifestAssetSaver(
    private val dao: ManifestDaoImpl,
    private val deviceId: String,
    private val manifest: ManifestEntity,
    private val assets: List<ManifestAssetEntity>,
    completion: Continuation<*>?,
) : suspend () -> Unit {

    override suspend fun invoke() = saveManifestAssets(dao, deviceId, manifest, assets)
}
