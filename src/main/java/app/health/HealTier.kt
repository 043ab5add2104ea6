package app.health

// Heal tiers, mildest first: A reloads the failing zones, A+ rebuilds every zone, B reloads the
// renderer, C1 restarts the activity and C2 restarts the app. wireName is the heartbeat form.
enum class HealTier(val wireName: String) {
    TIER_A("A"), TIER_A_PLUS("A+"), TIER_B("B"), TIER_C1("C1"), TIER_C2("C2")
}
