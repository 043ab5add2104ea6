/*
 * Logs overlay load and error events, and once a page finishes loading it injects a script that
 * scales the whole page to fit its zone. The zone size arrives in physical pixels and is converted
 * to CSS pixels inside the page before the scale is computed.
 */
package com.jaltevia.signage

import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

class OverlayWebViewClient(
    val overlayId: String,
    val zoneWidth: Int,
    val zoneHeight: Int,
) : WebViewClient() {

    /**
     * The script runs doScale at once and again after 600, 1800 and 4000 ms. Any pass where the
     * page measures under 10 px in either direction is skipped, so content laid out late is still
     * scaled.
     */
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        Log.d("TickerOverlay", "Overlay [$overlayId] loaded: $url")

        // The scale is the smaller of the width and height ratios, so the page fits both ways. For
        // example, a 1920x540 zone at devicePixelRatio 2 gives 960x270 CSS px, and a 1280x720 page
        // gets scale min(0.75, 0.375) = 0.375. The root is then sized ceil(960/0.375) = 2560 by
        // ceil(270/0.375) = 720 px, so the scaled root fills the zone exactly.
        view.evaluateJavascript(
            """
                        (function applyScaleToFit() {
                            // Convert physical px back to CSS px for this WebView's viewport
                            var dpr   = window.devicePixelRatio || 1;
                            var zoneW = ${zoneWidth} / dpr;
                            var zoneH = ${zoneHeight} / dpr;

                            function doScale() {
                                // Page renders at virtual size — measure actual content
                                var pageW = Math.max(
                                    document.documentElement.scrollWidth,
                                    document.body ? document.body.scrollWidth : 0,
                                    document.documentElement.offsetWidth
                                );
                                var pageH = Math.max(
                                    document.documentElement.scrollHeight,
                                    document.body ? document.body.scrollHeight : 0,
                                    document.documentElement.offsetHeight
                                );

                                if (pageW < 10 || pageH < 10) return; // not rendered yet

                                var scale = Math.min(zoneW / pageW, zoneH / pageH);

                                // Apply scale from top-left — fits entire page into zone
                                var style =
                                    'margin:0!important;padding:0!important;' +
                                    'overflow:hidden!important;' +
                                    'transform-origin:top left!important;' +
                                    'transform:scale(' + scale + ')!important;' +
                                    'width:' + Math.ceil(zoneW / scale) + 'px!important;' +
                                    'height:' + Math.ceil(zoneH / scale) + 'px!important;';

                                document.documentElement.setAttribute('style', style);
                                if (document.body) {
                                    document.body.style.cssText =
                                        'margin:0!important;padding:0!important;' +
                                        'overflow:hidden!important;';
                                }
                            }

                            doScale();
                            setTimeout(doScale, 600);
                            setTimeout(doScale, 1800);
                            setTimeout(doScale, 4000);
                        })();
                    """.trimIndent(), null)
    }

    /**
     * Only logs; the overlay is left as it is.
     */
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        Log.w("TickerOverlay", "Overlay [$overlayId] error $errorCode: $description")
    }
}
