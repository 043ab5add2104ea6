package app.cache.dao

import com.jaltevia.signage.cache.CachedPlaylistItem
import com.jaltevia.signage.cache.PlaylistCacheDao
import kotlin.coroutines.Continuation

/**
 * PlaylistCacheDao.replacePlaylist's body: the device's cached items are deleted, then the new
 * ones inserted. PlaylistCacheDaoImpl runs it inside one transaction.
 */
suspend fun syncPlaylist(
    dao: PlaylistCacheDao,
    deviceId: String,
    items: List<CachedPlaylistItem>,
) {
    dao.deleteItems(deviceId)
    dao.insertItems(items)
}

/** The transaction block of replacePlaylist; completion is unused. */
class PlaylistReplaceTransaction(
    private val dao: PlaylistCacheDao,
    private val deviceId: String,
    private val items: List<CachedPlaylistItem>,
    completion: Continuation<*>?,
) : suspend () -> Unit {

    override suspend fun invoke() = syncPlaylist(dao, deviceId, items)
}
