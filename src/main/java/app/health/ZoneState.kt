package app.health

// The agent's working state for one zone: its last checks (newest first) and when it began failing.
internal class ZoneState(val id: String, val type: String) {
    val checks = ArrayDeque<ZoneCheck>()
    var failingSinceMs: Long = 0L

    // Failed checks since the last healthy one, newest first; skipped ticks neither count nor break it.
    fun consecutiveFailureTicks(): Int =
        checks.filter { it !is ZoneCheckSkipped }.takeWhile { it is ZoneCheckFailed }.size
}
