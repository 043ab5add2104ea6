package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/**
 * Helpers for creating Handlers and the dispatcher for Android's UI thread.
 */
abstract class MainThreadHandlers {
  companion object {
    @Volatile private var choreographer: Choreographer? = null

    /** Dispatcher for the main Looper; null if it couldn't be created. */
    private val MAIN_THREAD_HANDLER: HandlerDispatcher? =
      runCatching { HandlerDispatcher(createHandler(Looper.getMainLooper()), async = false) }
        .getOrNull()

    /**
     * Creates an asynchronous [Handler] for [l], falling back to a plain one when the
     * asynchronous constructor is missing.
     */
    fun createHandler(l: Looper): Handler {
      // Messages on an asynchronous Handler are not held back by synchronization barriers. From
      // API 28 createAsync exists and is invoked reflectively.
      return if (Build.VERSION.SDK_INT >= 28) {
          val method =
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)!!
          method.invoke(null, l) as Handler
        } else {
          try {
            val ctor =
              Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.java
              )!!

            // The trailing true requests an asynchronous Handler.
            ctor.newInstance(l, null, true)
          } catch (ex: NoSuchMethodException) {
            // Asynchronous constructor not available; use a plain Handler
            Handler(l)
          }
        }
    }
  }
}
