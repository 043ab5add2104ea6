package app.render

import android.webkit.WebView

/** One pass [index] of a zone scan: runs [script] in the template page. */
class ScanTask(private val view: WebView, private val script: String, private val index: Int) : Runnable {
    override fun run() {
        view.evaluateJavascript(script, null)
    }
}
