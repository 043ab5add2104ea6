/*
 * Sends queued command acknowledgements and reports playback drift for a synchronized wall once
 * per second. flushAcks reads pending acks from the bus's DAO and sends each one on the IO
 * dispatcher. It marks an ack sent only on success, so failed ones are left for a later call.
 * driftReport compares elapsed time since the shared start with the player's position, publishes a
 * report, and pauses the wall on the main thread when drift passes 500 ms.
 */
package imageloading

import android.util.Log
import com.jaltevia.signage.AcknowledgeCommand
import app.device.CommandBus
import app.device.SyncPlayHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.abs

class SyncCoroutine {

    suspend fun flushAcks(bus: CommandBus) {
        val deviceState = bus.deviceState
        val pending = bus.commandDao().getPendingAcks()
        // Returning here, before credentials are read, keeps an empty queue from logging
        // missing-id warnings.
        if (pending.isEmpty()) return

        // A null or blank id or key ends the whole flush, and every item stays pending.
        val deviceId = deviceState.deviceId()?.takeIf { it.isNotBlank() } ?: run {
            Log.w("MDMCommandBus", "flushAcks: no deviceId")
            return
        }
        val deviceKey = deviceState.deviceKey()?.takeIf { it.isNotBlank() } ?: run {
            Log.w("MDMCommandBus", "flushAcks: no deviceKey")
            return
        }

        Log.i("MDMCommandBus", "Flushing ${pending.size} ACK(s)")

        for (item in pending) {
            // Each item has its own try, so one failure does not skip the rest.
            try {
                val serverId = item.serverId
                val ok = withContext(Dispatchers.IO) {
                    AcknowledgeCommand(
                        deviceId,
                        serverId,
                        deviceKey, null,
                    ).run()
                }
                if (ok) {
                    bus.commandDao().markAckSent(item.serverId)
                    Log.d("MDMCommandBus", "ACK sent: serverId=${item.serverId}")
                } else {
                    Log.w("MDMCommandBus", "ACK failed (will retry): serverId=${item.serverId}")
                }
            } catch (e: Exception) {
                Log.w("MDMCommandBus", "ACK exception (will retry): serverId=${item.serverId}", e)
            }
        }
    }

    suspend fun driftReport(
        engine: SyncPlayHandler,
        wallId: String,
        sessionId: String,
        deviceId: String,
    ) {
        while (currentCoroutineContext().isActive && engine.running.get()) {
            try {
                val now = System.currentTimeMillis()
                // Expected position is wall-clock time since the shared start, clamped to zero
                // before it. For example, now 10,000 and start 9,200 give 800.
                val expectedPositionMs = (now - engine.startAtUnixMs).coerceAtLeast(0).toInt()
                // With no active player, position counts as 0, so drift equals the expected
                // position.
                val actualPositionMs = engine.player.activeEngine?.wallSyncPlayer?.currentPosition?.toInt() ?: 0
                val driftMs = expectedPositionMs - actualPositionMs
                val report = JSONObject().apply {
                    put("type", "sync_drift_report")
                    put("wallId", wallId)
                    put("sessionId", sessionId)
                    put("deviceId", deviceId)
                    put("actualPositionMs", actualPositionMs)
                    put("expectedPositionMs", expectedPositionMs)
                    put("driftMs", driftMs)
                    put("reportedAtUnixMs", now)
                }
                engine.publishDrift(wallId, report)
                // Positive drift means the player lags. Expected 800 and actual 300 give 500,
                // which does not pause because the test is strictly greater.
                if (abs(driftMs) > 500) {
                    Log.e(
                        "SyncPlayHandler",
                        "Wall $wallId: drift ${driftMs}ms exceeds " +
                            "unrecoverable threshold — pausing",
                    )
                    withContext(Dispatchers.Main) {
                        engine.pauseWall()
                    }
                }
            } catch (e: Exception) {
                Log.w("SyncPlayHandler", "Drift report error: " + e.message)
            }
            // The delay sits outside the try, so a failed iteration still waits a second before
            // retrying.
            delay(1000)
        }
    }
}
