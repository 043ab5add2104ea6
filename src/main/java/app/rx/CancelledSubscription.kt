package app.rx

import io.reactivex.exceptions.ProtocolViolationException
import io.reactivex.plugins.RxJavaPlugins
import org.reactivestreams.Subscription
import java.util.concurrent.atomic.AtomicReference

/**
 * Cancelled-subscription marker plus helpers for Subscriptions held in
 * [AtomicReference] fields.
 */
enum class CancelledSubscription : Subscription {
  /**
   * Single sentinel instance, always compared by identity (===).
   */
  CANCELLED;

  override fun request(n: Long) {
    // deliberately no op
  }

  override fun cancel() {
    // deliberately no op
  }

  companion object {

    /**
     * Atomically sets [field] to [next] if it is still null. Otherwise cancels [next] and
     * reports an error unless [field] already holds [CANCELLED].
     *
     * @param field the target field holding the current subscription
     * @param next the next subscription
     * @return true if successful, false if the current was non-null
     */
    fun setOnce(field: AtomicReference<Subscription?>, next: Subscription): Boolean {
      // Retry while another thread changes the field between get() and compareAndSet().
      while (true) {
        val current = field.get()
        // A field that is already cancelled rejects next without reporting an error.
        if (current === CANCELLED) {
          next.cancel()
          return false
        }
        if (current != null) {
          next.cancel()
          RxJavaPlugins.onError(ProtocolViolationException("Subscription already set!"))
          return false
        }

        if (field.compareAndSet(null, next)) {
          return true
        }
      }
    }

    /**
     * Atomically sets the field to [CANCELLED] and cancels the previous subscription, if any.
     *
     * @param field the target field holding the current subscription
     */
    fun cancelSubscription(field: AtomicReference<Subscription?>) {
      // Plain read first skips the getAndSet write when the field is already cancelled.
      val s = field.get()
      if (s !== CANCELLED) {
        val u = field.getAndSet(CANCELLED)
        // getAndSet hands the previous value to exactly one caller, so it is cancelled at most
        // once.
        if (u !== CANCELLED && u != null) {
          u.cancel()
        }
      }
    }

    /**
     * Checks that no subscription is set yet; otherwise cancels [next] and reports an error.
     * @param current the current subscription
     * @param next the next subscription
     * @return true if the validation succeeded
     */
    fun validateSubscription(current: Subscription?, next: Subscription): Boolean {
      if (current != null) {
        next.cancel()
        RxJavaPlugins.onError(ProtocolViolationException("Subscription already set!"))
        return false
      }
      return true
    }

    /**
     * Validates the request amount.
     * @param n the positive request amount
     *
     * @return true if the validation succeeded
     */
    fun validateRequest(n: Long): Boolean {
      // Zero is rejected as well as negative amounts.
      if (n <= 0) {
        RxJavaPlugins.onError(IllegalArgumentException("n > 0 required but it was $n"))
        return false
      }
      return true
    }
  }
}
