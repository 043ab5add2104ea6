package zone

/** Lets the zones start over once the screen's orientation has settled. */
fun interface ZoneLifecycle {
    fun reset()
}
