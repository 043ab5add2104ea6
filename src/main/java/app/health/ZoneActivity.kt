package app.health

// What the zone engine last did in a zone: when its content last changed (an item advanced or
// data arrived) and, when the renderer knows it, why it is failing.
data class ZoneActivity(
    val zoneId: String,
    val lastChangeAtMs: Long,
    val failureReason: String? = null,
)
