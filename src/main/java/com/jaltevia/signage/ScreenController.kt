package com.jaltevia.signage

/** Turns the player's screen off or on through the ACTION_SCREEN_OFF/ON broadcasts. */
object ScreenController {
    @JvmStatic
    fun setScreenOn(context: android.content.Context, on: Boolean) {
        ScreenBroadcastTask(context, if (on) 3 else 0).run()
    }
}
