package c8

import android.graphics.Bitmap
import android.view.View
import androidx.core.view.drawToBitmap

/** The range and view helpers that the reconciler and the system commands call under these names. */
object l_2 {
    /** [value] capped at [max]. */
    @JvmStatic
    fun j(value: Int, max: Int): Int = value.coerceAtMost(max)

    /** [value] capped at [max]. */
    @JvmStatic
    fun h(value: Double, max: Double): Double = value.coerceAtMost(max)

    /** A bitmap of the laid-out [view]. */
    @JvmStatic
    fun z(view: View): Bitmap = view.drawToBitmap()
}
