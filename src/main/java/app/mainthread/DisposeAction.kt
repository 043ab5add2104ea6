package app.mainthread

import kotlinx.coroutines.sync.Mutex as h_2

/**
 * Cancellation callback. With [kind] 0 it removes the posted [Runnable] [arg] from the
 * [HandlerDispatcher]'s handler; otherwise it unlocks the mutex [target] for the owner [arg].
 */
class DisposeAction(private val target: Any, private val kind: Int, private val arg: Any?) :
  (Throwable?) -> Unit {
  /**
   * Any non-zero kind takes the unlock path. target must have the type its kind expects, or the
   * cast throws ClassCastException.
   */
  override fun invoke(cause: Throwable?) {
    when (kind) {
      0 -> (target as HandlerDispatcher).handler.removeCallbacks(arg as Runnable)
      else -> (target as h_2).unlock(arg)
    }
  }
}
