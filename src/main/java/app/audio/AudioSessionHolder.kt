package app.audio

import android.graphics.Bitmap
import app.health.ZoneCheck
import app.health.ZoneCheckFailed
import app.health.ZoneCheckHealthy
import app.health.ZoneCheckSkipped

/** Holder of the audio session now in use, and the region check of audio zones. */
object AudioSessionHolder {
    /** The session now playing; null while none is known. */
    @Volatile
    var current: Session? = null

    class Session(val isMuted: Boolean)

    /**
     * The region check of an audio zone: with a feed playing, its on-screen region must show
     * something, so a region of one flat colour (sampled on a 16 × 16 grid) fails as "blank_region".
     * No feed, or a region outside the frame, is skipped.
     */
    fun checkRegion(frame: Bitmap, zoneX: Int, zoneY: Int, zoneW: Int, zoneH: Int, activeFeedUrl: String?): ZoneCheck {
        if (activeFeedUrl.isNullOrBlank()) return ZoneCheckSkipped
        val x0 = zoneX.coerceIn(0, frame.width)
        val y0 = zoneY.coerceIn(0, frame.height)
        val x1 = (zoneX + zoneW).coerceIn(0, frame.width)
        val y1 = (zoneY + zoneH).coerceIn(0, frame.height)
        if (x1 <= x0 || y1 <= y0) return ZoneCheckSkipped
        val first = frame.getPixel(x0, y0)
        for (i in 0 until 16) for (j in 0 until 16) {
            val px = frame.getPixel(x0 + (x1 - x0 - 1) * i / 15, y0 + (y1 - y0 - 1) * j / 15)
            if (px != first) return ZoneCheckHealthy
        }
        return ZoneCheckFailed("blank_region")
    }
}
