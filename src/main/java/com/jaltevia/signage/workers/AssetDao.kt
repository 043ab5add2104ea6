package com.jaltevia.signage.workers

import com.jaltevia.signage.cache.LuminaDatabase
import java.io.File

/** One downloaded manifest asset: its row in manifest_assets and its cached file. */
internal data class CachedAsset(val rowId: Long, val localPath: String?)

/**
 * The manifest assets AssetCleanupWorker removes: rows of a manifest that is no longer the
 * device's current one, finished (or created) before the threshold, with their cached files.
 */
internal class AssetDao(private val db: LuminaDatabase) {

    fun getStaleAssetIds(threshold: Long): List<Long> =
        db.openHelper.readableDatabase.query(
            "SELECT rowId FROM manifest_assets WHERE COALESCE(completedAt, createdAt) < ? " +
                "AND manifestHash NOT IN (SELECT manifestHash FROM manifest_state WHERE deviceId = manifest_assets.deviceId)",
            arrayOf<Any?>(threshold)
        ).use { c -> List(c.count) { c.moveToNext(); c.getLong(0) } }

    fun getById(id: Long): CachedAsset? =
        db.openHelper.readableDatabase.query("SELECT rowId, localPath FROM manifest_assets WHERE rowId = ?", arrayOf<Any?>(id))
            .use { c -> if (c.moveToFirst()) CachedAsset(c.getLong(0), c.getString(1)) else null }

    fun delete(asset: CachedAsset) {
        asset.localPath?.let { File(it).delete() }
        db.openHelper.writableDatabase.execSQL("DELETE FROM manifest_assets WHERE rowId = ?", arrayOf<Any?>(asset.rowId))
    }
}

/** The asset store of the database, as AssetCleanupWorker reaches it. */
internal fun LuminaDatabase.assetDao(): AssetDao = AssetDao(this)
