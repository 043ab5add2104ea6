package app.cache.dao

import com.jaltevia.signage.cache.ManifestAssetEntity
import com.jaltevia.signage.cache.ManifestEntity
import app.util.x_2

suspend fun saveManifestAssets(
    repository: ManifestDaoImpl,
    deviceId: String,
    manifest: ManifestEntity,
    assets: List<ManifestAssetEntity>,
) {
    // All four arguments are handed unchanged to x_2.P.
    x_2.P(repository, deviceId, manifest, assets)
}
