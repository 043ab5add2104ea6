/*
 * Both variants run the same code. After the base onPageFinished, one script is injected that sets
 * muted and zero volume on every video and audio element present at that moment.
 */
package com.jaltevia.signage;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Mutes every video and audio element once a page has finished loading. */
public final class MuteMediaWebViewClient extends WebViewClient {
    public final int variant;

    public MuteMediaWebViewClient(int variant) {
        this.variant = variant;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        switch (variant) {
            case 0:
                super.onPageFinished(webView, str);
                if (webView != null) {
                    // The script runs once per finished load, so elements the page adds later are
                    // not muted; a null WebView skips it.
                    webView.evaluateJavascript("(function(){document.querySelectorAll('video,audio').forEach(function(el){el.muted=true;el.volume=0;});})();", null);
                    break;
                }
                break;
            default:
                super.onPageFinished(webView, str);
                if (webView != null) {
                    webView.evaluateJavascript("(function(){document.querySelectorAll('video,audio').forEach(function(el){el.muted=true;el.volume=0;});})();", null);
                    break;
                }
                break;
        }
    }
}
