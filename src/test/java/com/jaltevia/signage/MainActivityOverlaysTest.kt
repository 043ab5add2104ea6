/*
 * Checks the two full-screen overlays of MainActivity. EmergencyManager.activate shows
 * emergencyOverlay with the title, the message and a level label, and the siren follows the
 * alert's flag. EmergencyManager.clear hides the overlay and resets activeEmergency. The SHOW and
 * HIDE maintenance broadcasts toggle maintenanceView. A maintenance mode stored in
 * deviceStateStore is shown again by a newly started activity.
 */
package com.jaltevia.signage

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import audio.SirenPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class MainActivityOverlaysTest {
    /**
     * Collects the text of every TextView under v, depth-first, so the overlay's content can be
     * checked without view ids.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun emergencyShowsItsTextAndLevelThenDeactivationRemovesIt() {
        val activity = startMainActivity()
        // Priority 3 is shown as the label "CRITICAL — Emergency Override", and the final true
        // turns the siren on.
        EmergencyManager.activate(EmergencyOverride(7, "Fire alarm", "Leave the building", 3,
            "dc2626", "#ffffff", null, true))
        val overlay = activity.emergencyOverlay
        assertEquals(View.VISIBLE, overlay.visibility)
        assertTrue(texts(overlay).containsAll(listOf("Fire alarm", "Leave the building", "CRITICAL — Emergency Override")))
        // SirenPlayer.playing is global state, so every activation here is followed by a clear.
        assertTrue(SirenPlayer.playing)

        EmergencyManager.clear()
        assertEquals(View.GONE, overlay.visibility)
        assertNull(EmergencyManager.activeEmergency)
        assertFalse(SirenPlayer.playing)

        // The siren follows the alert's enableSiren flag, not its priority.
        EmergencyManager.activate(EmergencyOverride(8, "Drill", "", 2, "#dc2626", "#ffffff", null, true))
        assertTrue(SirenPlayer.playing)
        EmergencyManager.clear()
        EmergencyManager.activate(EmergencyOverride(9, "Notice", "", 3, "#dc2626", "#ffffff", null, false))
        assertFalse(SirenPlayer.playing)
        EmergencyManager.clear()
    }

    @Test
    fun maintenanceOverlayShowsTheNoteHidesAndSurvivesARestart() {
        val activity = startMainActivity()
        // setPackage makes the broadcast explicit to the app's own package.
        activity.sendBroadcast(Intent("com.jaltevia.signage.SHOW_MAINTENANCE_OVERLAY")
            .setPackage(activity.packageName).putExtra("note", "Back at 5 pm"))
        // The receiver runs on the main looper, so it must be idled before the view is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.maintenanceView.visibility)
        assertTrue(activity.maintenanceView.text.contains("Back at 5 pm"))

        activity.sendBroadcast(Intent("com.jaltevia.signage.HIDE_MAINTENANCE_OVERLAY").setPackage(activity.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.maintenanceView.visibility)
        // After a restart the stored mode (as MaintenanceHandler keeps it) is shown again.
        val store = activity.deviceStateStore
        // commit() writes synchronously, so the activity started next reads the stored mode.
        store.prefs.edit().putBoolean(store.maintenanceEnabledKey, true)
            .putString(store.maintenanceBehaviorKey, "screen").putString(store.maintenanceNoteKey, "Back at 5 pm").commit()
        val restarted = startMainActivity()
        assertEquals(View.VISIBLE, restarted.maintenanceView.visibility)
        assertTrue(restarted.maintenanceView.text.contains("Back at 5 pm"))
        store.prefs.edit().putString(store.maintenanceBehaviorKey, "normal").commit()
        // Behavior "normal" hides the overlay even though the enabled flag is still true.
        assertEquals(View.GONE, startMainActivity().maintenanceView.visibility)
    }
}
