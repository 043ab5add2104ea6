package logging

import android.util.Log

object LogFormat {
    /** Logs [prefix] followed by [message] as an error under [tag]. */
    fun log(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }
}
