/*
 * Exercises LuminaDatabase's DAOs on the application's database in Robolectric: play events, the
 * command queue, manifests with their assets, and the playlist cache with its sync log. Each test
 * gets the singleton lazily through getInstance. The close() step after each test shuts it and
 * clears INSTANCE, so the next test opens a fresh database instead of reusing a closed handle.
 * Within a test the assertions follow the DAO calls in order, so each check sees the state left by
 * every call before it.
 */
package com.jaltevia.signage.cache

import com.jaltevia.signage.PlayEventEntity
import com.jaltevia.signage.mdm.CommandEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LuminaDatabaseTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the migration test can write its own file before anything opens the database.
     */
    private val db by lazy { LuminaDatabase.getInstance(app) }

    @After
    fun close() {
        db.close()
        // Without clearing INSTANCE, the next getInstance would hand back this closed database.
        LuminaDatabase.INSTANCE = null
    }

    @Test
    fun aVersion8FileIsMigratedToTheCurrentSchema() = runBlocking {
        // Creates lumina.db as a bare SQLite file stamped with version 8 before the lazy db first
        // opens it, so opening goes through the upgrade path from 8; the insert and count then
        // pass only if the resulting play-event table takes the current entity.
        app.openOrCreateDatabase("lumina.db", 0, null).apply { version = 8; close() }
        db.playEventDao().insert(PlayEventEntity(0, "d1", null, "clip", null, null, 1, 1))
        assertEquals(1, db.playEventDao().count())
    }

    @Test
    fun playEventsAreReadOldestFirstPrunedAndDeleted() = runBlocking {
        val dao = db.playEventDao()
        // Inserted out of order (300, 100, 200), so getPending(2) returning 100 then 200 shows it
        // sorts by playedAt, oldest first, and honours the limit.
        for (at in listOf(300L, 100L, 200L)) dao.insert(PlayEventEntity(0, "d1", 7, "clip", "video", null, 5_000, at))
        val pending = dao.getPending(2)
        assertEquals(listOf(100L, 200L), pending.map { it.playedAt })
        assertEquals(7, pending[0].mediaId)
        // Pruning at 200 removes only the row at 100 and keeps the one at exactly 200, which
        // leaves 200 and 300.
        dao.pruneOlderThan(200)
        val left = dao.getPending(10)
        assertEquals(listOf(200L, 300L), left.map { it.playedAt })
        dao.delete(left[0].id)
        // deleteByIds still lists the id already removed by delete; the count of 0 shows the
        // missing id does not stop the other row going.
        dao.deleteByIds(left.map { it.id })
        assertEquals(0, dao.count())
    }

    @Test
    fun commandsAreQueuedOnceRetriedWhileAllowedAndRecovered() = runBlocking {
        val dao = db.commandQueueDao()
        assertTrue(dao.insert(CommandEntity(serverId = "c1", type = "reboot", payloadJson = "{}")) > 0)
        // A second insert with the same serverId returns -1 instead of a row id, so a command is
        // queued only once.
        assertEquals(-1L, dao.insert(CommandEntity(serverId = "c1", type = "reboot", payloadJson = "{}")))
        dao.insert(CommandEntity(serverId = "c2", type = "ping", payloadJson = "{}"))
        dao.insert(CommandEntity(serverId = "c3", type = "ping", payloadJson = "{}", maxRetries = 1))
        dao.insert(CommandEntity(serverId = "c4", type = "ping", payloadJson = "{}"))
        dao.insert(CommandEntity(serverId = "c5", type = "ping", payloadJson = "{}"))
        dao.cancelPending("c5", 5)
        assertEquals(0, dao.getByCategory("system").count { it.serverId == "c5" })

        // Marking all four as executing at time 10 is what makes getStuckExecuting report four
        // rows.
        for (id in listOf("c1", "c2", "c3", "c4")) dao.markExecuting(id, 10)
        assertEquals(4, dao.getStuckExecuting().size)
        dao.markFailed("c1", "timeout", false, 20)
        dao.markFailed("c2", "bad payload", true, 20)
        dao.markFailed("c3", "timeout", false, 20)
        dao.markDoneWithResult("c4", "{\"ok\":true}", 20)
        // Only c1 is retryable at 30: c2 failed with the flag set to true, c3 has used its single
        // allowed attempt, and c4 is done.
        assertEquals(listOf("c1"), dao.getRetryable(30).map { it.serverId })
        assertEquals(listOf("{\"ok\":true}"), dao.getPendingAcks().map { it.resultPayload })
        assertEquals(1, dao.isDone("c4"))
        dao.markAckSent("c4")
        assertEquals(0, dao.getPendingAcks().size)

        dao.markExecuting("c1", 40)
        dao.resetStuckExecuting()
        val pending = dao.getPending().single()
        // After a second execution at 40 and resetStuckExecuting, c1 is pending again with
        // executingAt cleared and an attemptCount of 2, one for each execution.
        assertEquals("c1" to 2, pending.serverId to pending.attemptCount)
        assertNull(pending.executingAt)
        dao.markDone("c1", 50)
        assertEquals(1, dao.isDone("c1"))
    }

    @Test
    fun finishedCommandsAreTrimmedToTheNewest500() = runBlocking {
        val dao = db.commandQueueDao()
        // Rows 1 to 502 finish at their own index; trimming keeps the newest 500, so rows 1 and 2
        // go and the oldest left, read first, has completedAt 3.
        for (i in 1..502L) dao.insert(CommandEntity(serverId = "s$i", type = "ping", payloadJson = "{}", status = "DONE", completedAt = i))
        dao.trimCompleted()
        val kept = dao.getPendingAcks()
        assertEquals(500, kept.size)
        assertEquals(3L, kept.first().completedAt)
    }

    @Test
    fun manifestIsSavedWithItsAssetsAndTracksProgress() = runBlocking {
        val dao = db.manifestDao()
        val manifest = ManifestEntity(deviceId = "d1", manifestHash = "h1", manifestJson = "{}", contentType = "playlist", totalAssets = 2)
        val assets = listOf("a1", "a2").mapIndexed { i, key ->
            ManifestAssetEntity(deviceId = "d1", manifestHash = "h1", assetKey = key, assetType = "image", url = "http://localhost/$key", position = i)
        }
        // Comparing the whole entity shows every field the manifest row was given, along with any
        // defaults, comes back intact.
        dao.resetForNewManifest("d1", manifest, assets)
        assertEquals(manifest, dao.getManifest("d1"))
        assertEquals(listOf("a1", "a2"), dao.getAssets("d1", "h1").map { it.assetKey })

        dao.updateAssetState("d1", "a1", "DONE", "/files/a1", 100, 50)
        dao.updateDownloadProgress("d1", "DOWNLOADING", 1, null)
        assertEquals(1, dao.getDownloadedAssetCount("d1", "h1"))
        assertEquals("/files/a1", dao.getAssetLocalPath("d1", "a1"))
        // With a1 marked DONE, only a2 is still pending for this manifest hash.
        assertEquals(listOf("a2"), dao.getPendingAssets("d1", "h1").map { it.assetKey })
        val saved = dao.getManifest("d1")!!
        assertEquals("DOWNLOADING" to 1, saved.downloadState to saved.downloadedAssets)
    }

    @Test
    fun playlistIsReplacedAndTheSyncLogReadBack() = runBlocking {
        val dao = db.playlistCacheDao()
        // The fifth argument is 10 + position, so item b carries 11, the value updateDownloadState
        // uses to find it.
        fun item(name: String, position: Int) = CachedPlaylistItem(0, "d1", position, position, 10 + position, 3, position,
            name, "image", "http://localhost/$name", 10, 100, 1, "Lobby", "2024-01-01", "h1", null, "PENDING")
        dao.insertItems(listOf(item("old", 0)))
        // The old row is gone, and items come back in position order (a at 0, b at 1) even though
        // b was inserted first.
        dao.replacePlaylist("d1", listOf(item("b", 1), item("a", 0)))
        assertEquals(listOf("a", "b"), dao.getItems("d1").map { it.name })
        dao.updateDownloadState("d1", 11, "DONE", "/files/b")
        assertEquals(1, dao.getDownloadedCount("d1"))

        dao.insertSyncLog(SyncLogEntry(deviceId = "d1", timestamp = 1, success = true, itemCount = 2))
        dao.insertSyncLog(SyncLogEntry(deviceId = "d1", timestamp = 2, success = false, errorMessage = "HTTP 500"))
        // Logs are newest first; the failure at time 2 is counted as since 1, and the last success
        // is the entry at 1.
        assertEquals(listOf(2L, 1L), dao.getRecentLogs("d1", 5).map { it.timestamp })
        assertEquals(1, dao.getFailureCountSince("d1", 1))
        assertEquals(1L, dao.getLastSuccessfulSync("d1")!!.timestamp)
    }
}
