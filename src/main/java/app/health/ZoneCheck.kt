package app.health

// The result of one zone check on one tick.
sealed class ZoneCheck

object ZoneCheckHealthy : ZoneCheck()

data class ZoneCheckFailed(val reason: String) : ZoneCheck()

// Nothing could be judged this tick (no check for the type, or the check threw).
object ZoneCheckSkipped : ZoneCheck()
