package com.jaltevia.signage

import android.webkit.WebView

/** The ticker/overlay WebViews by zone id (other members come with the overlay code). */
object ZoneDispatcher {
    @JvmField
    val overlays = LinkedHashMap<String, WebView>()
}
