package com.jaltevia.signage

import android.util.Log
import app.render.ScreenMetrics

private const val TAG = "PlaybackEngineV2"

/**
 * Main-thread tasks posted by [PlaybackEngine]; [kind] selects the work:
 * 0 refreshes the layout, 1 rebuilds the zone layout once the orientation has
 * settled, 2 restarts the zone clock, otherwise reloads the web zone after the
 * network has come back.
 */
class PlaybackTask(
    val engine: PlaybackEngine,
    val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> engine.refreshLayout()
            1 -> {
                // This is cleared before any early return below, so it is null after every run of
                // this task.
                engine.pendingOrientationRebuild = null
                val store = engine.deviceStateStore

                val manifest = engine.currentManifest
                        ?: return
                // Only the first window that has zones is rebuilt. With no manifest or no such
                // window, nothing happens.
                val firstWindow = manifest.windows.firstOrNull { it.zones.isNotEmpty() }
                        ?: return

                val engine2 = engine.activeEngine ?: return
                val metrics = engine.getSafeRenderBounds()
                val w = metrics.first
                val h = metrics.second
                val source = metrics.third

                // If the screen dimensions still contradict the orientation lock,
                // skip the rebuild rather than render with stale dimensions.
                val isLandscapeLock = store.orientationLock == "landscape"
                val isPortraitLock  = store.orientationLock == "portrait"
                // A landscape lock with 1080x1920 bounds contradicts. An "auto" lock or square
                // bounds never do.
                val dimensionsContradictLock = (isLandscapeLock && h > w) || (isPortraitLock && w > h)

                if (dimensionsContradictLock) {
                    Log.w(TAG, "scheduleZoneRebuild: post-settle bounds ${w}x${h} ($source) " +
                            "still contradict orientation lock — skipping")
                    return
                }

                Log.i(TAG, "scheduleZoneRebuild: rebuild firing — screen=${ScreenMetrics.screenWidth()}x${ScreenMetrics.screenHeight()} scaleX=${ScreenMetrics.scaleX()}")

                // Reload the template with the settled dimensions, then replay the first window's zones.
                engine2.forceTemplateReload()
                // The template reload must come first so the zones are laid out against the
                // settled dimensions.
                engine2.playZoneLayout(firstWindow.zones, manifest.assets)
            }
            2 -> {
                val clock = engine.zoneClock
                // Stopping before starting restarts the clock instead of stacking a second run.
                clock.stop()
                clock.start()
            }
            else -> {
                // Nothing happens when there is no active engine or web zone.
                val webZone = engine.activeEngine?.webZone ?: return
                MainThread.handler.post(UiTask(2))
                val url = webZone.currentUrl
                if (url != null) {
                    Log.i("WebZone", "WebZone reload on network restore: $url")
                    webZone.loadedUrl = null
                    webZone.loadUrl(url, true)
                }
            }
        }
    }
}
