package app.health

// Immutable per-tick snapshot of cooldown state passed to the heal decision: last heal
// timestamps per zone for Tier A, the last Tier A+/B/C1 timestamps, and the recent heals.

internal data class CooldownSnapshot(
    val perZoneTierA: Map<String, Long>,
    val lastTierAPlusAtMs: Long,
    val lastTierBAtMs: Long,
    val lastTierC1AtMs: Long,
    val recentHeals: List<RecentHeal>,
)
