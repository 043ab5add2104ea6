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
    @JvmField protected val activity: MainActivity,
    @JvmField protected val container: FrameLayout,
    @JvmField protected val config: ManifestZone
) : Zone {

    /**
     * attach() sets this only after the view is added; healthStatus() reports not_attached until
     * then.
     */
    @JvmField protected var attached = false

    @JvmField protected var released = false

    /**
     * config.x, y, w and h are canvas pixels. For example, w = 960 on a 1920 px canvas shown on a
     * 1280 px wide screen gives 640 px. toInt() truncates rather than rounds.
     */
    protected fun createLayoutParams(): FrameLayout.LayoutParams {
        val w = (ScreenMetrics.scaleX() * config.w).toInt()
        val h = (ScreenMetrics.scaleY() * config.h).toInt()
        return FrameLayout.LayoutParams(w, h).apply {
            leftMargin = (ScreenMetrics.scaleX() * config.x).toInt()
            topMargin = (ScreenMetrics.scaleY() * config.y).toInt()
        }
    }

    abstract fun attach()

    override fun onResume() {}

    override fun onDetach() {}
}
