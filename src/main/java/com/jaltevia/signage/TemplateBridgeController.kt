/*
 * Holds process-wide mutable state that a WebView JavaScript interface reads on every call:
 * settings, credentials, a container, a context and zone and video callbacks. The host assigns
 * these fields before the page calls in. Each bridge method reads them fresh, so reassigning a
 * field changes behaviour without recreating the bridge. A zone request from the page either posts
 * a task to ZoneDispatcher's handler or invokes the matching callback. When what it needs is
 * unset, the request is dropped with a warning.
 */
package com.jaltevia.signage

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.FrameLayout

/**
 * Bridge between the player HTML template and the native Android layer (WebView).
 * Holds the settings, views and callbacks that the JavaScript bridge reads.
 */
object TemplateBridgeController {

    private const val TAG = "TemplateBridge"

    var settings: DeviceSettings? = null
    var credentials: CredentialsRepository? = null
    var container: FrameLayout? = null
    var appContext: Context? = null
    var transcodedCallback: TranscodedVideoZoneCallback? = null
    var playlistCallback: PlaylistZoneCallback? = null
    var onVideoPlayingCallback: VideoStateCallback? = null
    var onVideoPausedCallback: VideoStateCallback? = null

    /**
     * JavaScript interface for player HTML → Android bridge.
     */
    class LuminaPlayerBridge(private val context: Context) {
        /**
         * JavascriptInterface methods run on a WebView background thread, not the UI thread. With
         * no credentials, the page gets an empty device id.
         */
        @JavascriptInterface
        fun getDeviceId(): String = credentials?.deviceId?.trim() ?: ""

        @JavascriptInterface
        fun getVolume(): Double {
            if (settings?.isMuted == true) return 0.0
            // Converts the percent override to a 0..1 gain: 80 gives 0.8, no override gives 1.0,
            // and 150 is capped to 1.0. Mute wins over any override.
            return ((settings?.volumeOverride ?: 100).toDouble() / 100.0).coerceAtMost(1.0)
        }

        @JavascriptInterface
        fun getBrightness(): Int = settings?.brightnessOverride ?: 100

        @JavascriptInterface
        fun isMuted(): Boolean =
            settings?.isMuted ?: false

        @JavascriptInterface
        fun onNativeOverlayZone(zoneType: String, x: Int, y: Int, width: Int, height: Int, url: String) {
            Log.i(TAG, "Native overlay zone: type=$zoneType at ($x,$y) ${width}x$height url=$url")
            // Both appContext and container must be set. The local named activity holds the
            // container FrameLayout, not an Activity.
            val ctx = appContext ?: run {
                Log.w(TAG, "onNativeOverlayZone: appContext null — zone ignored")
                return
            }
            val activity = container ?: run {
                Log.w(TAG, "onNativeOverlayZone: container null — zone ignored")
                return
            }
            if (url.isBlank()) return
            // Only the one named zone type passes an interval of 300 to the task; every other type
            // passes 0.
            val intervalSeconds = if (zoneType == "equiti") 300 else 0
            ZoneDispatcher.handler.post(
                NativeOverlayZoneTask(
                    zoneType,
                    url,
                    activity,
                    ctx,
                    x,
                    y,
                    width,
                    height,
                    intervalSeconds
                )
            )
        }

        @JavascriptInterface
        fun onNativePlaylistZone(zoneId: String, x: Int, y: Int, width: Int, height: Int, assetsJson: String) {
            // Only the first 80 characters of the assets JSON are logged; the callback receives
            // the full string unparsed.
            Log.i(TAG, "Native playlist zone: $zoneId at ($x,$y) ${width}x$height assets=${assetsJson.take(80)}")
            val fn = playlistCallback ?: run {
                Log.w(TAG, "onNativePlaylistZone callback not set — zone ignored")
                return
            }
            fn.invoke(zoneId, x, y, width, height, assetsJson)
        }

        @JavascriptInterface
        fun onTranscodedVideoZone(zoneId: String, x: Int, y: Int, width: Int, height: Int, localPath: String) {
            Log.i(TAG, "Transcoded video zone: $zoneId at ($x,$y) ${width}x$height path=$localPath")
            val fn = transcodedCallback ?: run {
                Log.w(TAG, "onTranscodedVideoZone callback not set — zone ignored")
                return
            }
            fn.invoke(zoneId, x, y, width, height, localPath)
        }

        @JavascriptInterface
        fun onVideoPlaying() {
            Log.d(TAG, "Video with audio started in WebView")
            onVideoPlayingCallback?.invoke()
        }

        @JavascriptInterface
        fun onVideoPaused() {
            Log.d(TAG, "Video audio stopped in WebView")
            onVideoPausedCallback?.invoke()
        }
    }
}
