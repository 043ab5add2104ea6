/*
 * Holds a main-looper handler and maps of zone players and player views by key. pauseAll and
 * resumeAll run ZoneAction directly on the caller's thread, while the engine posts its destroy
 * action.
 */
package app.render

import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.jaltevia.signage.MainActivity

/**
 * Zone Host component that manages zone content views.
 */
class ZoneHost2(
  val activity: MainActivity,
  val container: FrameLayout,
) {
  val handler = Handler(Looper.getMainLooper())
  val zoneMap = mutableMapOf<String, ExoPlayer>()
  val itemMap = mutableMapOf<String, PlayerView>()

  fun pauseAll() = ZoneAction(this, ZoneAction.CMD_PAUSE).run()

  /**
   * Uses the literal command value 2 rather than a named constant.
   */
  fun resumeAll() = ZoneAction(this, 2).run()
}
