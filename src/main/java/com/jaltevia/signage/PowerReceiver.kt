/*
 * Turns the screen on or off when one of the two power-schedule alarm actions arrives, logging the
 * action first.
 */
package com.jaltevia.signage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** Receives the power schedule's weekly POWER_ON/POWER_OFF alarms. */
class PowerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns here, before anything is logged.
        val on = when (intent.action) {
            "com.jaltevia.signage.POWER_ON" -> true
            "com.jaltevia.signage.POWER_OFF" -> false
            else -> return
        }
        Log.i("PowerSchedule", "Alarm ${intent.action}")
        ScreenController.setScreenOn(context, on)
    }
}
