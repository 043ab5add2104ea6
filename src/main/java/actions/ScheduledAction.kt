package actions

/** A deferred action that the merged runnable (kind 22) performs when it runs. */
fun interface ScheduledAction {
    fun perform()
}
