/*
 * Checks how the heal policy escalates, and the liveness and region checks whose results it reads,
 * all against one fixed clock. decideHeal takes zone states that hold recent check results, plus a
 * CooldownSnapshot. Each assertion that follows marks one more tier as recently used, so the next,
 * broader tier is picked. The second test calls LivenessChecker.check and
 * AudioSessionHolder.checkRegion directly, the latter on a Robolectric bitmap.
 */
package app.health

import android.graphics.Bitmap
import android.graphics.Color
import app.audio.AudioSessionHolder
import app.liveness.LivenessChecker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealPolicyTest {
    private val now = 10_000_000L

    /**
     * Each check is pushed with addFirst, so the last vararg ends up at the head of the checks
     * deque.
     */
    private fun zone(id: String, vararg checks: ZoneCheck) = ZoneState(id, "clock").apply { checks.forEach { this.checks.addFirst(it) } }
    /**
     * Default timestamps of 0 lie far before now, so no cooldown blocks any tier.
     */
    private fun cooldowns(tierA: Map<String, Long> = emptyMap(), aPlus: Long = 0, b: Long = 0, c1: Long = 0, heals: List<RecentHeal> = emptyList()) =
        CooldownSnapshot(tierA, aPlus, b, c1, heals)

    @Test
    fun healsEscalateFromTheZoneToTheAppAsCooldownsBlockTheMilderTiers() {
        val failed = ZoneCheckFailed("frozen")
        // Only z1, with two failures around a skipped check, is expected to be picked; z3 has a
        // single failure and z2 none.
        val zones = listOf(zone("z1", failed, ZoneCheckSkipped, failed), zone("z2", ZoneCheckHealthy), zone("z3", ZoneCheckHealthy, failed))
        val recent = now - 60_000L

        // A single failure after a healthy check does not lead to a heal.
        assertEquals(HealDecision.NO_ACTION, decideHeal(listOf(zone("z1", ZoneCheckHealthy, failed)), cooldowns(), now))
        val a = decideHeal(zones, cooldowns(), now)
        assertEquals(HealTier.TIER_A to listOf("z1"), a.tier to a.zoneIds)
        // From here each case adds one more recent timestamp, moving the choice from A+ through B
        // and C1 to C2.
        assertEquals(HealTier.TIER_A_PLUS, decideHeal(zones, cooldowns(mapOf("z1" to recent)), now).tier)
        assertEquals(HealTier.TIER_B, decideHeal(zones, cooldowns(mapOf("z1" to recent), aPlus = recent), now).tier)
        assertEquals(HealTier.TIER_C1, decideHeal(zones, cooldowns(mapOf("z1" to recent), recent, recent), now).tier)
        assertEquals(HealTier.TIER_C2, decideHeal(zones, cooldowns(mapOf("z1" to recent), recent, recent, recent), now).tier)
        val c2 = RecentHeal(HealTier.TIER_C2, recent, listOf("z1"))
        // Once a C2 heal is recent as well, the decision carries no tier at all.
        assertEquals(null, decideHeal(zones, cooldowns(mapOf("z1" to recent), recent, recent, recent, listOf(c2)), now).tier)
        // Every zone failing skips the zone tiers.
        val all = decideHeal(listOf(zone("z1", failed, failed), zone("z2", failed, failed)), cooldowns(), now)
        assertEquals(HealTier.TIER_B to "all_zones_failing", all.tier to all.trigger)
    }

    @Test
    fun livenessAndRegionChecksJudgeTheZone() {
        assertEquals(ZoneCheckFailed("not_rendering"), LivenessChecker.check(null, Long.MAX_VALUE, now))
        // 120_001 ms since the last activity is just over the 120_000 ms limit; 60_000 ms below it
        // passes.
        assertEquals(ZoneCheckFailed("frozen"), LivenessChecker.check(ZoneActivity("v", now - 120_001L), 120_000L, now))
        assertEquals(ZoneCheckFailed("feed_error"), LivenessChecker.check(ZoneActivity("n", now, "feed_error"), Long.MAX_VALUE, now))
        assertEquals(ZoneCheckHealthy, LivenessChecker.check(ZoneActivity("v", now - 60_000L), 120_000L, now))

        val frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        frame.eraseColor(Color.BLACK)
        assertEquals(ZoneCheckFailed("blank_region"), AudioSessionHolder.checkRegion(frame, 100, 0, 100, 100, "https://feed"))
        // Without a feed URL the region is skipped rather than judged.
        assertEquals(ZoneCheckSkipped, AudioSessionHolder.checkRegion(frame, 100, 0, 100, 100, null))
        // One white pixel at (199,99) is enough to turn the all-black result healthy.
        frame.setPixel(199, 99, Color.WHITE)
        assertEquals(ZoneCheckHealthy, AudioSessionHolder.checkRegion(frame, 100, 0, 100, 100, "https://feed"))
    }
}
