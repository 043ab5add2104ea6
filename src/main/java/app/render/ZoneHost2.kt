package app.render

import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.jaltevia.signage.MainActivity

/**
 * Zone Host component that manages zone content views.
 */
class ZoneHost2(
  val activity: MainActivity,
  val container: FrameLayout,
) {
  /**
   * Bound to the main looper, so any work posted here runs on the UI thread.
   */
  val mainHandler = Handler(Looper.getMainLooper())
  val zoneMap = mutableMapOf<String, Any>()
  val zoneStates = mutableMapOf<String, Any>()
}
