package app.health

// heal decision (null tier + empty zoneIds for "none").
internal data class HealDecision(
    val tier: HealTier?,
    val zoneIds: List<String>,
    val trigger: String,
    val reason: String,
) {
    companion object {
        /**
         * A null tier skips both the recent-heals entry and recordHeal.
         */
        val NO_ACTION = HealDecision(tier = null, zoneIds = emptyList(), trigger = "", reason = "no_action")
    }
}
