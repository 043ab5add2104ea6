package app.render

import android.content.res.Resources

/**
 * The screen's size in pixels and the manifest canvas it shows; zone rectangles are given in canvas
 * pixels and scaled by [scaleX]/[scaleY]. Until [update] runs the screen is the display's size and
 * the canvas 1920x1080.
 */
object ScreenMetrics {
    @Volatile private var snapshot: Snapshot? = null

    private fun current(): Snapshot = snapshot ?: Resources.getSystem().displayMetrics.let {
        Snapshot(it.widthPixels, it.heightPixels, 1920, 1080, "display")
    }

    fun update(sw: Int, sh: Int, cw: Int, ch: Int, source: String) {
        snapshot = Snapshot(sw, sh, if (cw > 0) cw else sw, if (ch > 0) ch else sh, source)
    }

    fun screenWidth(): Int = current().screenWidth
    fun screenHeight(): Int = current().screenHeight
    fun getWidth(): Int = screenWidth()
    fun getHeight(): Int = screenHeight()

    fun scaleX(): Float = current().let { it.screenWidth / it.canvasWidth.toFloat() }
    fun scaleY(): Float = current().let { it.screenHeight / it.canvasHeight.toFloat() }

    /** Uniform scale for sizes such as fonts, so that they fit both axes. */
    @JvmStatic fun scale(): Float = minOf(scaleX(), scaleY())
}
