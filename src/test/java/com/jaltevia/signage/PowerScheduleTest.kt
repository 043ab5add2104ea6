/*
 * Drives PowerScheduleManager against Robolectric's shadow AlarmManager and reads the
 * keep-screen-on window flag to learn the scheduled power state. The three helpers share the one
 * activity that each test instance starts. apply builds an all-day UTC schedule for the given
 * weekday numbers. fire sends the pending intent of the scheduled alarm whose intent action
 * matches. screenOn first drains the main looper, so flag changes posted there land before the
 * flag is read. The test steps through applying, firing, rescheduling, a restart and disabling in
 * that order, and each step builds on the alarms the one before left.
 */
package com.jaltevia.signage

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class PowerScheduleTest {
    private val activity = startMainActivity()
    private val alarms = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives 0 to 6, the numbering the
     * stored activeDays list is checked against; a Wednesday (4) gives 3.
     */
    private val today = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_WEEK) - 1

    private fun screenOn(): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    }

    /**
     * first() throws if no scheduled alarm carries that action, and send() delivers the broadcast
     * as the alarm itself would.
     */
    private fun fire(action: String) = alarms.scheduledAlarms
        .first { shadowOf(it.operation).savedIntent.action == action }.operation!!.send()

    private fun apply(vararg days: Int) = PowerScheduleManager.applyPowerSchedule(activity,
        Schedule("00:00", "23:59", days.map { it.toString() }, "UTC", true))

    @Test
    fun weeklyAlarmsReachTheReceiverAndTheScreenIsOffOnUnscheduledDays() {
        apply(today)
        assertTrue(screenOn())
        val set = alarms.scheduledAlarms
        assertEquals(2, set.size)
        // Exactly two alarms, and each repeats every seven days rather than daily.
        assertTrue(set.all { it.interval == AlarmManager.INTERVAL_DAY * 7 })
        assertTrue(activity.deviceStateStore.prefs.getString("power_schedule_json", "")!!.contains("\"activeDays\":[$today]"))

        fire("com.jaltevia.signage.POWER_OFF")
        assertTrue(!screenOn())
        fire("com.jaltevia.signage.POWER_ON")
        assertTrue(screenOn())

        // The modulo wraps Saturday's 6 round to 0, so the schedule now covers only tomorrow;
        // reapplying still leaves two alarms, not four, and turns the screen off at once.
        apply((today + 1) % 7)
        assertEquals(2, alarms.scheduledAlarms.size)
        assertTrue(!screenOn())

        // The alarms do not outlive a reboot: the next start applies the stored schedule again.
        alarms.scheduledAlarms.forEach { activity.getSystemService(AlarmManager::class.java)!!.cancel(it.operation!!) }
        startMainActivity()
        assertEquals(2, alarms.scheduledAlarms.size)

        // A schedule turned off while the screen is off turns it back on.
        PowerScheduleManager.applyPowerSchedule(activity, Schedule("00:00", "23:59", emptyList<String>(), "UTC", false))
        assertTrue(screenOn())
    }
}
