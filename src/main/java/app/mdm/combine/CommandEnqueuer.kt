/*
 * Merges several flows into batches of their latest values, and turns server command JSON into
 * queued command rows. combineFlows runs one collecting coroutine per flow, all feeding a single
 * channel. One receive loop writes each value into its slot of a latest-value array and hands the
 * array to transform once every slot is filled. enqueueCommands works through commands in order:
 * it derives an id, a type and then a category, and lets the queue DAO reject duplicates.
 */
package app.mdm.combine

import android.util.Log
import app.device.CommandBus
import com.jaltevia.signage.mdm.CommandEntity
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.json.JSONObject

private const val TAG = "MDMCommandBus"

// Marks a slot of combineFlows whose flow has not emitted yet; compared by identity.
private val UNINITIALIZED = Any()

/**
 * Once all flows have emitted, transform runs once per drained batch, not once per value. With a
 * null arrayFactory it receives the live latest array, which later rounds keep overwriting.
 */
internal suspend fun combineFlows(
    flows: Array<Flow<Any?>>,
    arrayFactory: () -> Array<Any?>?,
    transform: suspend FlowCollector<Any?>.(Array<Any?>) -> Unit,
    collector: FlowCollector<Any?>,
) {
    coroutineScope {
        val size = flows.size
        if (size == 0) {
            return@coroutineScope
        }
        val latest = arrayOfNulls<Any?>(size)
        latest.fill(UNINITIALIZED)
        // The capacity of size lets each producer buffer about one value before send suspends.
        val nonClosed = Channel<IndexedValue<Any?>>(size)
        val nonFilled = AtomicInteger(size)
        repeat(size) { i ->
            launch {
                try {
                    flows[i].collect { value ->
                        nonClosed.send(IndexedValue(i, value))
                    }
                } finally {
                    // The last flow to finish closes the channel so the receive loop can end.
                    if (nonFilled.decrementAndGet() == 0) {
                        nonClosed.close()
                    }
                }
            }
        }
        // The bitmap is never cleared. Each round gets a new visitedIter value, so marks left by
        // earlier rounds simply stop matching.
        val visitedBitmap = ByteArray(size)
        // visitedNum counts slots that are still UNINITIALIZED. With three flows, after A and B
        // emit it is 1 and nothing runs. C's first value makes it 0, and from then on every batch
        // calls transform.
        var visitedNum = size
        var visitedIter: Byte = 0
        while (true) {
            ++visitedIter
            // The first receive of each round suspends; null means the channel is closed.
            var value = nonClosed.receiveCatching().getOrNull() ?: break
            while (true) {
                val previous = latest[value.index]
                latest[value.index] = value.value
                // Intentional object identity check
                if (previous === UNINITIALIZED) {
                    --visitedNum
                }
                // A second value from the same flow in this round ends the batch.
                if (visitedBitmap[value.index] == visitedIter) {
                    break
                }
                visitedBitmap[value.index] = visitedIter
                // tryReceive drains values that are already buffered without suspending. An empty
                // channel ends the batch.
                value = nonClosed.tryReceive().getOrNull() ?: break
            }
            if (visitedNum == 0) {
                val results = arrayFactory()
                if (results == null) {
                    collector.transform(latest)
                } else {
                    latest.copyInto(results, 0, 0, latest.size)
                    collector.transform(results)
                }
            }
        }
    }
}
/**
 * Each command ends up counted as either enqueued or skipped. The summary is therefore logged only
 * when the list is non-empty.
 */
internal suspend fun CommandBus.enqueueCommands(commands: List<JSONObject>, source: String) {
    var enqueued = 0
    var skipped = 0

    for (cmdJson in commands) {
        // Fall back to "commandId" when "id" is blank.
        val serverId = cmdJson.optString("id").ifBlank { cmdJson.optString("commandId").trim() }.trim()
        if (serverId.isBlank()) {
            Log.w(TAG, "[$source] Skipping command with missing id/commandId: $cmdJson")
            skipped++
            continue
        }

        // Prefer "type"; otherwise look in a nested payload/command/data object, then the top-level "command".
        val rawType = cmdJson.optString("type", "").trim()
        val type = when {
            rawType.isNotBlank() -> CommandBus.normalizeType(rawType)
            else -> {
                // Only the first of payload/command/data that is an object gets inspected. If
                // payload exists but has no type, a nested command object is never checked.
                val nested = cmdJson.optJSONObject("payload")
                    ?: cmdJson.optJSONObject("command")
                    ?: cmdJson.optJSONObject("data")
                val nestedType = nested?.let {
                    val nt = it.optString("type", "").trim().ifBlank { it.optString("command", "").trim() }
                    if (nt.isNotBlank()) CommandBus.normalizeType(nt) else null
                }
                nestedType ?: run {
                    val topCommand = cmdJson.optString("command", "").trim()
                    if (topCommand.isNotBlank()) CommandBus.normalizeType(topCommand) else "unknown"
                }
            }
        }

        // "unknown" means no type was found. A type that normalizeType itself returns as "unknown"
        // is skipped the same way.
        if (type == "unknown") {
            Log.w(TAG, "Skipping command with unknown type: $cmdJson")
            skipped++
            continue
        }

        val entity = CommandEntity.create(
            serverId = serverId,
            type = type,
            payload = cmdJson.toString(),
            category = category(type),
        )

        // insert() returns -1L for a duplicate serverId
        val insertedId = queueDao().insert(entity)
        if (insertedId == -1L) {
            Log.d(TAG, "[$source] Duplicate skipped (dedup): serverId=$serverId type=$type")
            skipped++
            continue
        }

        Log.d(TAG, "[$source] Enqueued: serverId=$serverId type=$type category=${entity.category}")
        enqueued++
    }

    if (enqueued > 0 || skipped > 0) {
        Log.i(TAG, "[$source] Enqueue done: $enqueued new, $skipped skipped")
    }
}
/**
 * Any type not listed falls to "system". For example, "mute" gives "display", while "foo" and
 * "reboot" both give "system".
 */
private fun category(type: String): String = when (type) {
    "reload_playlist", "load_template", "sync_play", "sync_stop", "play_content",
    "refresh_playlist" ->
        "playback"

    "ping", "get_logs", "take_screenshot", "capture_screenshot", "screenshot" ->
        "diagnostics"

    "clear_cache", "clear_template_cache", "prefetch", "force_refresh" ->
        "cache"

    "set_brightness", "brightness", "set_volume", "volume", "mute",
    "unmute", "set_orientation", "screen_off", "screen_on",
    "set_auto_time", "set_timezone", "set_date_format", "set_font_scale" ->
        "display"

    "reboot", "restart_app", "refresh", "unpair", "set_pin", "enable_kiosk", "disable_kiosk",
    "kiosk_on", "kiosk_off", "set_power_schedule", "set_maintenance_mode",
    "clear_maintenance_mode" ->
        "system"

    else ->
        "system"
}
