package actions

/** A deferred action that androidx.activity.b_2's kind 22 performs when it runs. */
fun interface ScheduledAction {
    fun perform()
}
