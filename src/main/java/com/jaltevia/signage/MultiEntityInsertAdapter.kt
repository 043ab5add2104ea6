/*
 * Supplies Room with the insert SQL and parameter binding for six tables, and entityType picks the
 * table for the life of the adapter. Room prepares a statement from createQuery and calls bind to
 * fill it, so both methods must take the same entityType branch, and bind must fill every
 * placeholder in column order. In four of the tables a bound key of 0 is turned into NULL by
 * nullif. Entities come in as Any and are cast inside bind, so an adapter accepts only the class
 * that matches its entityType.
 */
package com.jaltevia.signage

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.jaltevia.signage.cache.CachedPlaylistItem
import com.jaltevia.signage.cache.ManifestAssetEntity
import com.jaltevia.signage.cache.ManifestEntity
import com.jaltevia.signage.cache.SyncLogEntry
import com.jaltevia.signage.mdm.CommandEntity

/**
 * entityType is fixed at construction. The values 0 to 4 each select one table, and every other
 * value selects command_queue.
 */
class MultiEntityInsertAdapter(val entityType: Int) : EntityInsertAdapter<Any>() {
    /**
     * Each column list gives the order in which bind fills the ? placeholders. Adding a column
     * means changing the list, the placeholder count and the matching bind branch together.
     */
    override fun createQuery(): String =
        when (entityType) {
            // INSERT OR REPLACE deletes any row that conflicts on a unique key and then writes the
            // new one. nullif(?, 0) passes NULL in place of a bound id of 0.
            0 -> "INSERT OR REPLACE INTO `play_events` (`id`,`deviceId`,`mediaId`,`mediaName`,`mediaType`,`playlistId`,`durationMs`,`playedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"
            // manifest_state has no nullif column, so all 18 values, starting with deviceId, are
            // inserted as given.
            1 -> "INSERT OR REPLACE INTO `manifest_state` (`deviceId`,`manifestHash`,`manifestJson`,`contentType`,`contentId`,`contentName`,`templateId`,`playlistId`,`isImmediate`,`scheduleStartMs`,`scheduleEndMs`,`totalAssets`,`downloadedAssets`,`downloadState`,`localPlayUri`,`receivedAt`,`activatedAt`,`publishJobId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            2 -> "INSERT OR REPLACE INTO `manifest_assets` (`rowId`,`deviceId`,`manifestHash`,`assetKey`,`assetType`,`url`,`fileSize`,`contentHash`,`localPath`,`state`,`bytesDownloaded`,`duration`,`volume`,`position`,`createdAt`,`completedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            3 -> "INSERT OR REPLACE INTO `cached_playlist_items` (`rowId`,`deviceId`,`id`,`itemId`,`mediaId`,`playlistId`,`position`,`name`,`type`,`url`,`duration`,`volume`,`cachedAt`,`playlistName`,`assignedAt`,`manifestHash`,`localPath`,`downloadState`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            // sync_log sends its rowId through nullif, like the asset and playlist tables. The
            // command_queue insert after it uses OR IGNORE instead, so on a conflict the stored
            // row stays and the new one is dropped.
            4 -> "INSERT OR REPLACE INTO `sync_log` (`rowId`,`deviceId`,`timestamp`,`success`,`itemCount`,`playlistId`,`playlistName`,`errorMessage`,`servedFromCache`,`cacheAgeMs`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"
            else -> "INSERT OR IGNORE INTO `command_queue` (`id`,`serverId`,`type`,`payloadJson`,`category`,`status`,`createdAt`,`executingAt`,`completedAt`,`attemptCount`,`maxRetries`,`isFatal`,`errorMessage`,`resultPayload`,`ackSent`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        }

    /**
     * Casts entity to the class for entityType and binds each field to the 1-based position of its
     * column. An entity of another class throws ClassCastException at the cast.
     */
    override fun bind(statement: SQLiteStatement, entity: Any) {
        when (entityType) {
            0 -> {
                entity as PlayEventEntity
                // An id of 0 reaches nullif and goes to the table as NULL. For example, a new play
                // event with id 0 and mediaId null puts NULL in both the id and mediaId columns.
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.deviceId)
                val _tmpMediaId: Int? = entity.mediaId
                // Nullable fields bind NULL explicitly. Int values are widened with toLong because
                // integers are bound through bindLong.
                if (_tmpMediaId == null) { statement.bindNull(3) } else { statement.bindLong(3, _tmpMediaId.toLong()) }
                statement.bindText(4, entity.mediaName)
                val _tmpMediaType: String? = entity.mediaType
                if (_tmpMediaType == null) { statement.bindNull(5) } else { statement.bindText(5, _tmpMediaType) }
                val _tmpPlaylistId: Int? = entity.playlistId
                if (_tmpPlaylistId == null) { statement.bindNull(6) } else { statement.bindLong(6, _tmpPlaylistId.toLong()) }
                statement.bindLong(7, entity.durationMs)
                statement.bindLong(8, entity.playedAt)
            }
            1 -> {
                // Positions 1 to 18 follow the manifest_state column list exactly, and no position
                // here passes through nullif.
                entity as ManifestEntity
                statement.bindText(1, entity.deviceId)
                statement.bindText(2, entity.manifestHash)
                statement.bindText(3, entity.manifestJson)
                statement.bindText(4, entity.contentType)
                val _tmpContentId: String? = entity.contentId
                if (_tmpContentId == null) { statement.bindNull(5) } else { statement.bindText(5, _tmpContentId) }
                statement.bindText(6, entity.contentName)
                val _tmpTemplateId: String? = entity.templateId
                if (_tmpTemplateId == null) { statement.bindNull(7) } else { statement.bindText(7, _tmpTemplateId) }
                val _tmpPlaylistId: Int? = entity.playlistId
                if (_tmpPlaylistId == null) { statement.bindNull(8) } else { statement.bindLong(8, _tmpPlaylistId.toLong()) }
                // Booleans are stored as 1 or 0, so isImmediate true binds 1 at position 9.
                val _tmpIsImmediate: Int = if (entity.isImmediate) 1 else 0
                statement.bindLong(9, _tmpIsImmediate.toLong())
                val _tmpScheduleStartMs: Long? = entity.scheduleStartMs
                if (_tmpScheduleStartMs == null) { statement.bindNull(10) } else { statement.bindLong(10, _tmpScheduleStartMs) }
                val _tmpScheduleEndMs: Long? = entity.scheduleEndMs
                if (_tmpScheduleEndMs == null) { statement.bindNull(11) } else { statement.bindLong(11, _tmpScheduleEndMs) }
                statement.bindLong(12, entity.totalAssets.toLong())
                statement.bindLong(13, entity.downloadedAssets.toLong())
                statement.bindText(14, entity.downloadState)
                val _tmpLocalPlayUri: String? = entity.localPlayUri
                if (_tmpLocalPlayUri == null) { statement.bindNull(15) } else { statement.bindText(15, _tmpLocalPlayUri) }
                statement.bindLong(16, entity.receivedAt)
                val _tmpActivatedAt: Long? = entity.activatedAt
                if (_tmpActivatedAt == null) { statement.bindNull(17) } else { statement.bindLong(17, _tmpActivatedAt) }
                val _tmpPublishJobId: Int? = entity.publishJobId
                if (_tmpPublishJobId == null) { statement.bindNull(18) } else { statement.bindLong(18, _tmpPublishJobId.toLong()) }
            }
            2 -> {
                entity as ManifestAssetEntity
                // rowId goes to nullif, so an asset with rowId 0 is inserted with NULL in its
                // rowId column.
                statement.bindLong(1, entity.rowId)
                statement.bindText(2, entity.deviceId)
                statement.bindText(3, entity.manifestHash)
                statement.bindText(4, entity.assetKey)
                statement.bindText(5, entity.assetType)
                statement.bindText(6, entity.url)
                val _tmpFileSize: Long? = entity.fileSize
                if (_tmpFileSize == null) { statement.bindNull(7) } else { statement.bindLong(7, _tmpFileSize) }
                val _tmpContentHash: String? = entity.contentHash
                if (_tmpContentHash == null) { statement.bindNull(8) } else { statement.bindText(8, _tmpContentHash) }
                val _tmpLocalPath: String? = entity.localPath
                if (_tmpLocalPath == null) { statement.bindNull(9) } else { statement.bindText(9, _tmpLocalPath) }
                statement.bindText(10, entity.state)
                statement.bindLong(11, entity.bytesDownloaded)
                // duration, volume and position are Int fields widened to Long.
                statement.bindLong(12, entity.duration.toLong())
                statement.bindLong(13, entity.volume.toLong())
                statement.bindLong(14, entity.position.toLong())
                statement.bindLong(15, entity.createdAt)
                val _tmpCompletedAt: Long? = entity.completedAt
                if (_tmpCompletedAt == null) { statement.bindNull(16) } else { statement.bindLong(16, _tmpCompletedAt) }
            }
            3 -> {
                entity as CachedPlaylistItem
                // As for assets, a rowId of 0 becomes NULL. id, itemId, mediaId, playlistId and
                // the other Int fields are widened in place.
                statement.bindLong(1, entity.rowId)
                statement.bindText(2, entity.deviceId)
                statement.bindLong(3, entity.id.toLong())
                statement.bindLong(4, entity.itemId.toLong())
                statement.bindLong(5, entity.mediaId.toLong())
                statement.bindLong(6, entity.playlistId.toLong())
                statement.bindLong(7, entity.position.toLong())
                statement.bindText(8, entity.name)
                statement.bindText(9, entity.type)
                statement.bindText(10, entity.url)
                statement.bindLong(11, entity.duration.toLong())
                statement.bindLong(12, entity.volume.toLong())
                statement.bindLong(13, entity.cachedAt)
                statement.bindText(14, entity.playlistName)
                statement.bindText(15, entity.assignedAt)
                statement.bindText(16, entity.manifestHash)
                val _tmpLocalPath: String? = entity.localPath
                // localPath is the only field in this branch that can bind NULL.
                if (_tmpLocalPath == null) { statement.bindNull(17) } else { statement.bindText(17, _tmpLocalPath) }
                statement.bindText(18, entity.downloadState)
            }
            4 -> {
                entity as SyncLogEntry
                statement.bindLong(1, entity.rowId)
                statement.bindText(2, entity.deviceId)
                statement.bindLong(3, entity.timestamp)
                // success and servedFromCache both become 1 or 0. For example, a successful sync
                // served from cache binds 1 at positions 4 and 9.
                val _tmpSuccess: Int = if (entity.success) 1 else 0
                statement.bindLong(4, _tmpSuccess.toLong())
                statement.bindLong(5, entity.itemCount.toLong())
                statement.bindLong(6, entity.playlistId.toLong())
                statement.bindText(7, entity.playlistName)
                statement.bindText(8, entity.errorMessage)
                val _tmpServedFromCache: Int = if (entity.servedFromCache) 1 else 0
                statement.bindLong(9, _tmpServedFromCache.toLong())
                statement.bindLong(10, entity.cacheAgeMs)
            }
            else -> {
                // Any entityType outside 0 to 4 lands here, so the entity must be a CommandEntity.
                // Its id goes through nullif, and under OR IGNORE a conflicting insert leaves the
                // existing row untouched.
                entity as CommandEntity
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.serverId)
                statement.bindText(3, entity.type)
                statement.bindText(4, entity.payloadJson)
                statement.bindText(5, entity.category)
                statement.bindText(6, entity.status)
                statement.bindLong(7, entity.createdAt)
                val _tmpExecutingAt: Long? = entity.executingAt
                // executingAt and completedAt bind NULL at positions 8 and 9 when they have no
                // value.
                if (_tmpExecutingAt == null) { statement.bindNull(8) } else { statement.bindLong(8, _tmpExecutingAt) }
                val _tmpCompletedAt: Long? = entity.completedAt
                if (_tmpCompletedAt == null) { statement.bindNull(9) } else { statement.bindLong(9, _tmpCompletedAt) }
                statement.bindLong(10, entity.attemptCount.toLong())
                statement.bindLong(11, entity.maxRetries.toLong())
                val _tmpIsFatal: Int = if (entity.isFatal) 1 else 0
                // isFatal and ackSent are stored as 1 or 0, at positions 12 and 15.
                statement.bindLong(12, _tmpIsFatal.toLong())
                val _tmpErrorMessage: String? = entity.errorMessage
                if (_tmpErrorMessage == null) { statement.bindNull(13) } else { statement.bindText(13, _tmpErrorMessage) }
                val _tmpResultPayload: String? = entity.resultPayload
                if (_tmpResultPayload == null) { statement.bindNull(14) } else { statement.bindText(14, _tmpResultPayload) }
                val _tmpAckSent: Int = if (entity.ackSent) 1 else 0
                statement.bindLong(15, _tmpAckSent.toLong())
            }
        }
    }
}
