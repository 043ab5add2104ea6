/*
 * Stores one play of a media item as a row in the local Room table, which PlayEventFlusher later
 * uploads and deletes. A failed insert is only logged, so playback code can call this without
 * handling errors.
 */
package com.jaltevia.signage

import android.util.Log
import com.jaltevia.signage.cache.LuminaDatabase

// ────────────────────────────────────────────────────────────────────────────
// PLAY EVENT RECORDER
// ────────────────────────────────────────────────────────────────────────────

/**
 * Fire-and-forget insert of one play-event row into Room.
 *
 * All exceptions are caught and logged.
 */
class PlayEventRecorder(
    private val deviceId: String,
    private val mediaName: String,
    private val mediaType: String,
    private val durationMs: Long,
    private val activity: MainActivity
) {
    suspend fun record() {
        try {
            val dao = LuminaDatabase.getInstance(activity).playEventDao()
            // Arguments are positional and must follow PlayEventEntity's constructor order. The
            // timestamp is taken at insert time, in epoch milliseconds.
            dao.insert(PlayEventEntity(
                0L, // id auto-generated
                deviceId,
                null,
                mediaName,
                mediaType,
                null,
                durationMs,
                System.currentTimeMillis()
            ))
            Log.d("ProofOfPlay", "Recorded play: $mediaName (${durationMs}ms)")
        } catch (e: Exception) {
            // Non-fatal
            Log.e("ProofOfPlay", "Failed to record play event: ${e.message}")
        }
    }
}
