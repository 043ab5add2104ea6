package com.jaltevia.signage

import android.graphics.Bitmap

/** One way of capturing the screen: its name for the logs, and the capture (null when none). */
interface ScreenCaptureStrategy {
    val name: String

    suspend fun capture(): Bitmap?
}
