package com.jaltevia.signage

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout

/** The native overlay WebViews ("TickerOverlay") that templates place over themselves, by zone id. */
object ZoneDispatcher {
    /** Overlay views are created, refreshed and destroyed on the main thread. */
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    @JvmField
    val overlays = LinkedHashMap<String, WebView>()

    @JvmField
    val activeOverlays: MutableMap<String, WebView> = overlays

    /** A transparent WebView laid out at ([x],[y]) with the zone's size, scaled to fit by its client. */
    @SuppressLint("SetJavaScriptEnabled")
    fun createWebView(context: Context, x: Int, y: Int, width: Int, height: Int, zoneId: String): WebView =
        WebView(context).apply {
            layoutParams = FrameLayout.LayoutParams(width, height).apply {
                leftMargin = x
                topMargin = y
            }
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            setBackgroundColor(Color.TRANSPARENT)
            webViewClient = OverlayWebViewClient(zoneId, width, height)
        }
}

typealias NativeOverlayZoneTask = OverlayCreator
typealias OverlayRefreshTask = OverlayRefresher
typealias SimpleWebViewClient = MuteMediaWebViewClient
typealias TranscodedVideoZoneCallback = (String, Int, Int, Int, Int, String) -> Unit
typealias PlaylistZoneCallback = (String, Int, Int, Int, Int, String) -> Unit
typealias VideoStateCallback = () -> Unit
