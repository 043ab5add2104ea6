package com.jaltevia.signage

import app.health.HealthState
import app.health.ZoneActivity

/**
 * The zone engine's activity for the health agent, read on the main thread: per zone id, when the
 * zone last showed new content (an item or fresh data) and why it fails, if it says so. The first
 * map holds the zones that advance play items, the second those that render data items (video).
 */
fun collectZoneActivity(engine: PlaybackEngine?): Pair<Map<String, ZoneActivity>, Map<String, ZoneActivity>> {
    val playItems = LinkedHashMap<String, ZoneActivity>()
    val dataItems = LinkedHashMap<String, ZoneActivity>()
    val now = System.currentTimeMillis()
    // The layout's zones and its playlist zones, which the layout hands on instead of holding them.
    val active = engine?.activeEngine
    (active?.zoneLayout?.zones.orEmpty() + active?.playlistZones.orEmpty()).forEach { (id, zone) ->
        val health = zone.healthStatus()
        val activity = ZoneActivity(
            zoneId = id,
            // A zone that reports no success time yet counts as fresh while it renders.
            lastChangeAtMs = health.lastSuccessAtMs.takeIf { it > 0L } ?: now,
            failureReason = health.reason.takeIf { health.status == HealthState.FAILING },
        )
        playItems[id] = activity
        dataItems[id] = activity
    }
    return Pair(playItems, dataItems)
}
