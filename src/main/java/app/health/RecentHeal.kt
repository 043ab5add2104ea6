package app.health

// A single recorded heal (tier, timestamp, zone IDs, trigger), kept in DeviceHealthAgent's recent-heals ring.
internal data class RecentHeal(val tier: HealTier, val atMs: Long, val zoneIds: List<String>, val trigger: String = "")
