/*
 * Tears down the overlays in one pass. Kind 0 stops, blanks, detaches and destroys each WebView in
 * the dispatcher's activeOverlays map, then empties the map; any other kind does nothing.
 */
package render

import android.util.Log
import android.view.ViewGroup
import com.jaltevia.signage.ZoneDispatcher

/** The overlays' action; [kind] 0 destroys every overlay WebView (a new template replaces them). */
class OverlayAction(private val overlay: ZoneDispatcher, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // The count is taken before the map is cleared, so the closing log line reports
                // how many were torn down.
                val count = overlay.activeOverlays.size
                for (wv in overlay.activeOverlays.values) {
                    try {
                        wv.stopLoading()
                        wv.loadUrl("about:blank")
                        (wv.parent as? ViewGroup)?.removeView(wv)
                        wv.destroy()
                    } catch (e: Exception) {
                        Log.e("TickerOverlay", "Error destroying overlay WebView: ${e.message}")
                    }
                }
                overlay.activeOverlays.clear()
                Log.i("TickerOverlay", "Destroyed $count overlay(s)")
            }
        }
    }
}
