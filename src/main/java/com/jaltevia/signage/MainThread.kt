package com.jaltevia.signage

import android.os.Handler
import android.os.Looper
import android.util.Log

/** The main thread's handler, for UI steps posted from elsewhere. */
object MainThread {
    @JvmField
    val handler = Handler(Looper.getMainLooper())
}

/** A UI step; [kind] 2 marks the network as restored before the web zone reloads. */
class UiTask(private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 2) Log.i("WebZone", "Network restored")
    }
}
