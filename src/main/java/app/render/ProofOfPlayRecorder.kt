/*
 * Records one proof-of-play event for an asset a playlist zone has played, as a suspend function
 * called with a coroutine scope. It reads stored credentials, derives a file id and runs
 * PlayEventRecorder on the IO dispatcher; any exception is logged and swallowed, so a failed
 * record never reaches playback.
 */
package app.render

import android.util.Log
import com.jaltevia.signage.LegacyPlayFlusher
import com.jaltevia.signage.PlayEventRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Proof-of-play — fire-and-forget record of a played asset. */
internal class RecordProofOfPlayAction(
    private val zone: NativePlaylistZone,
    private val asset: PlaylistAsset,
    private val durationMs: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Missing credentials or a missing device id end the call silently, with nothing
            // recorded.
            val creds = LegacyPlayFlusher.credentials ?: return
            val devId = creds.deviceId ?: return
            val activity = zone.activity
            val indexFallback = "asset_" + zone.currentIndex
            val seg = asset.resolveUri().substringAfterLast('/')
            val fileId = if (seg.isBlank()) indexFallback else seg
            withContext(Dispatchers.IO) {
                PlayEventRecorder(devId, fileId, asset.mimeType, durationMs, activity).record()
            }
        } catch (e: Exception) {
            Log.w("NativePlaylistZone", "PoP record failed (non-fatal): ${e.message}")
        }
    }
}
