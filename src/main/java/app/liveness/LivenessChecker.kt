package app.liveness

import app.health.ZoneActivity
import app.health.ZoneCheck
import app.health.ZoneCheckFailed
import app.health.ZoneCheckHealthy

// Judges a zone by what the zone engine reports: missing from the engine, failing by its own
// account, or unchanged for longer than maxFreezeMs.
object LivenessChecker {
    fun check(zone: ZoneActivity?, maxFreezeMs: Long, nowMs: Long = System.currentTimeMillis()): ZoneCheck = when {
        zone == null -> ZoneCheckFailed("not_rendering")
        zone.failureReason != null -> ZoneCheckFailed(zone.failureReason)
        nowMs - zone.lastChangeAtMs > maxFreezeMs -> ZoneCheckFailed("frozen")
        else -> ZoneCheckHealthy
    }
}
