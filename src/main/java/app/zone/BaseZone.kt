package app.zone

import android.widget.FrameLayout
import app.health.Zone
import app.manifest.ManifestZone
import app.render.ScreenMetrics
import com.jaltevia.signage.MainActivity

// Shared base for concrete zone types. Holds the activity, container and
// config every zone needs and provides createLayoutParams(). Subclasses
// check the `attached` / `released` flags in attach() and release().
//
// onResume() and onDetach() default to no-ops.
abstract class BaseZone(
    protected val activity: MainActivity,
    protected val container: FrameLayout,
    protected val config: ManifestZone
) : Zone {

    /**
     * attach() sets this only after the view is added; getStatus() reports not_attached until
     * then.
     */
    protected var attached = false

    protected var released = false

    /**
     * config.x, y, w and h are fractions of the screen size. For example, w = 0.5 on a 1920 px
     * wide screen gives 960 px. toInt() truncates rather than rounds.
     */
    protected fun createLayoutParams(): FrameLayout.LayoutParams {
        val w = (ScreenMetrics.width() * config.w).toInt()
        val h = (ScreenMetrics.height() * config.h).toInt()
        return FrameLayout.LayoutParams(w, h).apply {
            leftMargin = (ScreenMetrics.width() * config.x).toInt()
            topMargin = (ScreenMetrics.height() * config.y).toInt()
        }
    }

    override fun onResume() {}

    override fun onDetach() {}
}
