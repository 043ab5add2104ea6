package com.jaltevia.signage

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.TimeZone

/**
 * Manages power scheduling using weekly AlarmManager on/off alarms.
 */
object PowerScheduleManager {
    /**
     * Screen changes are posted to the main looper, so applyPowerSchedule may be called from any
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * When null, the schedule is neither persisted nor cleared, but alarms and the screen state
     * are still updated.
     */
    var settings: DeviceSettings? = null

    /** Apply a power schedule: cancel old alarms, set new ones, check current state. */
    fun applyPowerSchedule(context: Context, sched: Schedule) {
        val onTime = sched.onTime
        val offTime = sched.offTime
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Always cancel prior alarms first so a schedule change (or a disable) takes effect.
        // Covers all seven days and both action slots.
        val cancelFlags = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        // Request codes must match scheduleAlarm: day * 10 for on and day * 10 + 1 for off, e.g.
        // Wednesday (3) gives 30 and 31. FLAG_NO_CREATE returns null instead of creating an intent
        // when none exists.
        for (i in 0 until 7) {
            for (rc in arrayOf(i * 10, i * 10 + 1)) {
                PendingIntent.getBroadcast(context, rc, Intent("com.jaltevia.signage.POWER_ON").setClass(context, PowerReceiver::class.java), cancelFlags)
                    ?.let { am.cancel(it) }
                PendingIntent.getBroadcast(context, rc, Intent("com.jaltevia.signage.POWER_OFF").setClass(context, PowerReceiver::class.java), cancelFlags)
                    ?.let { am.cancel(it) }
            }
        }

        val enabled = sched.enabled
        val timezone = sched.timezone
        val activeDays = sched.activeDays.map { it.toString().trim().toInt() }

        // Alarms are already cancelled at this point, and the screen is turned back on.
        if (!enabled) {
            // Schedule disabled: clear the persisted schedule.
            settings?.let {
                it.prefs.edit().remove(it.powerScheduleJsonKey).apply()
            }
            mainHandler.post { ScreenController.setScreenOn(context, true) }
            Log.i("PowerSchedule", "Power schedule cleared — screen always on")
            return
        }

        // Persist the schedule
        settings?.let { s ->
            val json = JSONObject().apply {
                put("onTime", onTime)
                put("offTime", offTime)
                put("activeDays", JSONArray(activeDays))
                put("timezone", timezone)
                put("enabled", enabled)
            }
            s.prefs.edit().putString(s.powerScheduleJsonKey, json.toString()).apply()
        }

        // An unrecognised ID gives GMT rather than an error.
        val tz = TimeZone.getTimeZone(timezone)
        val now = Calendar.getInstance(tz)

        // Set weekly repeating alarms for each active day
        for (day in activeDays) {
            scheduleAlarm(context, am, day, onTime, tz, "com.jaltevia.signage.POWER_ON")
            scheduleAlarm(context, am, day, offTime, tz, "com.jaltevia.signage.POWER_OFF")
        }

        // Check current state — if we're outside the on/off window, turn screen off.
        // Calendar.DAY_OF_WEEK is 1=Sun..7=Sat; convert so Sunday=0 matches activeDays.
        val todayDay = now.get(Calendar.DAY_OF_WEEK) - 1
        // activeDays uses 0 = Sunday through 6 = Saturday. Any other value never matches and
        // schedules no valid alarm.
        if (todayDay !in activeDays) {
            Log.i("PowerSchedule", "Today ($todayDay) not in active days — turning screen off")
            mainHandler.post { ScreenController.setScreenOn(context, false) }
        } else {
            val (onH, onM) = parseTime(onTime)
            val (offH, offM) = parseTime(offTime)
            // Times are compared as minutes since midnight, e.g. 08:30 gives 510. The screen is on
            // only when onMinutes <= now < offMinutes.
            val nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
            val onMinutes = onH * 60 + onM
            val offMinutes = offH * 60 + offM

            if (nowMinutes < onMinutes) {
                // Before on_time — screen should be off
                Log.i("PowerSchedule", "Before on_time ($onTime) — turning screen off")
                mainHandler.post { ScreenController.setScreenOn(context, false) }
            } else if (nowMinutes >= offMinutes) {
                // After off_time — screen should be off until next on_time alarm fires
                Log.i("PowerSchedule", "After off_time ($offTime) — turning screen off")
                mainHandler.post { ScreenController.setScreenOn(context, false) }
            } else {
                // Within active window — screen should be on
                Log.i("PowerSchedule", "Within active window — screen stays on")
                mainHandler.post { ScreenController.setScreenOn(context, true) }
            }
        }

        Log.i("PowerSchedule", "Power schedule applied: on=$onTime off=$offTime days=$activeDays tz=$timezone")
    }

    /** A schedule in JSON (onTime, offTime, activeDays, timezone, enabled): the set_power_schedule command's form and the stored one. */
    fun applyPowerSchedule(context: Context, s: JSONObject) {
        val days = s.optJSONArray("activeDays")
        applyPowerSchedule(context, Schedule(s.optString("onTime"), s.optString("offTime"),
            List(days?.length() ?: 0) { days!!.optString(it) }, s.optString("timezone"), s.optBoolean("enabled", true)))
    }

    /** The schedule stored by the last applyPowerSchedule, applied again (at start: alarms are gone after a reboot). */
    fun applyStoredSchedule(context: Context) {
        val s = settings ?: return
        applyPowerSchedule(context, JSONObject(s.prefs.getString(s.powerScheduleJsonKey, null) ?: return))
    }

    /**
     * A missing or non-numeric part becomes 0, e.g. "7" gives (7, 0) and "ab" gives (0, 0). Values
     * are not range-checked.
     */
    private fun parseTime(hhmm: String): Pair<Int, Int> {
        val parts = hhmm.split(":")
        return (parts.getOrNull(0)?.trim()?.toIntOrNull() ?: 0) to
                (parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 0)
    }

    /**
     * Schedule a weekly repeating alarm for [hhmm] on [dayOfWeek] (0 = Sunday).
     *
     * Uses setRepeating with a 1-week interval (604800s apart), starting from the
     * next occurrence in the given timezone.
     */
    private fun scheduleAlarm(
        context: Context, am: AlarmManager,
        dayOfWeek: Int, hhmm: String, tz: TimeZone, action: String
    ) {
        val (hour, minute) = parseTime(hhmm)
        val isOn = action == "com.jaltevia.signage.POWER_ON"

        // Setting DAY_OF_WEEK moves to that day within the current week, which may lie in the
        // past.
        val cal = Calendar.getInstance(tz).apply {
            set(Calendar.DAY_OF_WEEK, dayOfWeek + 1) // Calendar uses 1=Sun
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // A past time is moved one week ahead. A time equal to now is kept.
            if (timeInMillis < System.currentTimeMillis()) {
                add(Calendar.WEEK_OF_YEAR, 1)
            }
        }

        val intent = Intent(action).setClass(context, PowerReceiver::class.java)
        // FLAG_UPDATE_CURRENT reuses the slot for this request code, so reapplying replaces rather
        // than duplicates.
        val pi = PendingIntent.getBroadcast(
            context,
            dayOfWeek * 10 + if (isOn) 0 else 1,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The interval is 7 × 86,400,000 = 604,800,000 ms. setRepeating is inexact from API 19
        // onward, so delivery may be delayed.
        am.setRepeating(
            AlarmManager.RTC_WAKEUP,
            cal.timeInMillis,
            AlarmManager.INTERVAL_DAY * 7,
            pi
        )
    }
}
