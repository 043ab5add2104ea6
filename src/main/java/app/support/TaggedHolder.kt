package app.support

import android.graphics.Bitmap
import android.util.Log
import androidx.core.view.drawToBitmap
import com.jaltevia.signage.App

/** An object held for a [kind] of use; for screen capture it is the "DrawBitmap" fallback. */
class TaggedHolder(@JvmField var target: Any?, @JvmField val kind: Int) {
    companion object {
        /** Draws the resumed activity's window into a bitmap, or null when there is none. */
        @JvmStatic
        fun captureScreen(holder: TaggedHolder): Bitmap? {
            val activity = App.currentActivityRef?.get()
            if (activity == null || activity.isFinishing) {
                Log.e("ScreenCaptureService", "DrawBitmap: no foreground Activity")
                return null
            }
            return try {
                activity.window.decorView.rootView.drawToBitmap()
            } catch (e: Exception) {
                Log.e("ScreenCaptureService", "DrawBitmap failed: ${e.message}", e)
                null
            }
        }
    }
}
