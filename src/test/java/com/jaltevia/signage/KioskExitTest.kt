/*
 * Drives the kiosk exit flow of MainActivity through its UI. Seven taps open a PIN dialog, the PIN
 * is typed and confirmed, and the result is read from kiosk_enabled in kiosk_prefs and from
 * KioskManager's lockout state. Three wrong PINs lock the exit, so the right PIN is refused. Once
 * the stored lockout end is moved into the past, the same PIN leaves kiosk mode.
 */
package com.jaltevia.signage

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class KioskExitTest {
    private val activity = startMainActivity()
    private val kioskPrefs = activity.getSharedPreferences("kiosk_prefs", Context.MODE_PRIVATE)

    /**
     * Depth-first search for the first EditText under v, or null, so the PIN field is found
     * without knowing its id.
     */
    private fun find(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }

    /** Seven taps on the screen, then the PIN typed into the dialog they open (if it opens). */
    private fun tryPin(pin: String) {
        // The first child of the content frame is the view that receives the taps.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // Remembered so that a dialog left over from an earlier attempt is not taken for a new
        // one.
        val before = ShadowDialog.getLatestDialog()
        repeat(7) { root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0)) }
        // Showing the dialog is posted work, so the main looper must run before the latest dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        // No new AlertDialog means there is nothing to type into; the caller's assertions decide
        // whether that was expected.
        if (dialog === before || dialog !is AlertDialog) return
        find(dialog.window!!.decorView)!!.setText(pin)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun exitNeedsTheRightPinAndLocksForAMinuteAfterThreeWrongOnes() {
        KioskManager.enableKiosk(activity)
        assertTrue(kioskPrefs.getBoolean("kiosk_enabled", false))
        // The exit PIN is written straight into the secure prefs; a null from getSecurePrefs fails
        // the test here.
        KioskManager.getSecurePrefs(activity)!!.edit().putString("exit_pin", "246810").commit()

        repeat(3) { tryPin("111111") }
        assertTrue(KioskManager.isLockedOut(activity))
        // The right PIN during the lockout must leave kiosk mode on.
        tryPin("246810")
        assertTrue(kioskPrefs.getBoolean("kiosk_enabled", false))

        // The minute passes (the lockout end is wall-clock time, which Robolectric does not move).
        val securePrefs = KioskManager.getSecurePrefs(activity)!!
        // The lockout end must lie about a minute ahead; the range 55–60 s allows for the time
        // spent since it was set.
        assertTrue(securePrefs.getLong("pin_lockout_until", 0) - System.currentTimeMillis() in 55_000..60_000)
        // Setting the end 1 ms in the past ends the lockout without waiting.
        securePrefs.edit().putLong("pin_lockout_until", System.currentTimeMillis() - 1).commit()
        tryPin("246810")
        assertFalse(kioskPrefs.getBoolean("kiosk_enabled", false))
        assertFalse(KioskManager.isLockedOut(activity))
    }
}
