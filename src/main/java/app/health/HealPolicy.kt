package app.health

// The heal decision tree. A zone counts as failing after two failed ticks in a row. Failing zones
// out of their Tier A cooldown get Tier A; when every failing zone was healed recently, or every
// zone fails, the tree climbs A+ → B → C1 → C2, each tier only once its cooldown has passed.

internal const val FAILING_TICKS = 2
internal const val TIER_A_COOLDOWN_MS = 5 * 60_000L
internal const val TIER_A_PLUS_COOLDOWN_MS = 10 * 60_000L
internal const val TIER_B_COOLDOWN_MS = 15 * 60_000L
internal const val TIER_C_COOLDOWN_MS = 30 * 60_000L

internal fun decideHeal(zones: Collection<ZoneState>, cooldowns: CooldownSnapshot, nowMs: Long): HealDecision {
    val failing = zones.filter { it.consecutiveFailureTicks() >= FAILING_TICKS }
    if (failing.isEmpty()) return HealDecision.NO_ACTION
    val ids = failing.map { it.id }
    fun past(lastMs: Long, cooldownMs: Long) = lastMs == 0L || nowMs - lastMs >= cooldownMs

    if (failing.size < zones.size) {
        val due = failing.filter { past(cooldowns.perZoneTierA[it.id] ?: 0L, TIER_A_COOLDOWN_MS) }.map { it.id }
        if (due.isNotEmpty()) return HealDecision(HealTier.TIER_A, due, "zone_check_failed", "${due.size} zone(s) failing")
        if (past(cooldowns.lastTierAPlusAtMs, TIER_A_PLUS_COOLDOWN_MS)) {
            return HealDecision(HealTier.TIER_A_PLUS, ids, "zone_heal_ineffective", "zones still failing after Tier A")
        }
    }
    val trigger = if (failing.size == zones.size) "all_zones_failing" else "escalation"
    return when {
        past(cooldowns.lastTierBAtMs, TIER_B_COOLDOWN_MS) -> HealDecision(HealTier.TIER_B, ids, trigger, "reload renderer")
        past(cooldowns.lastTierC1AtMs, TIER_C_COOLDOWN_MS) -> HealDecision(HealTier.TIER_C1, ids, trigger, "restart activity")
        cooldowns.recentHeals.none { it.tier == HealTier.TIER_C2 && nowMs - it.atMs < TIER_C_COOLDOWN_MS } ->
            HealDecision(HealTier.TIER_C2, ids, trigger, "restart app")
        else -> HealDecision.NO_ACTION
    }
}
