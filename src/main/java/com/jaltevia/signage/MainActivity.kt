/*
 * Builds the player screen once the device is paired: a kiosk touch layout holds the maintenance
 * text and the emergency overlay, and the same layout is handed to the playback engine as its
 * container. onCreate restores stored state (power schedule, maintenance screen, orientation lock,
 * active emergency), registers the maintenance and screen receivers and the brightness listener,
 * starts the command, capture and location services and polls the manifest. Launch intents and
 * broadcasts reach setScreenOn and the kiosk calls through handleAction. onDestroy undoes only
 * what this instance registered, guarded by started and identity checks, so a recreated screen
 * keeps its own listeners.
 */
package com.jaltevia.signage

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import audio.SirenPlayer
import kotlinx.coroutines.launch

/**
 * The player screen: kiosk tap layout at the root, handed to the playback engine as its
 * container; the maintenance and emergency overlays above the content; the broadcasts and
 * launch actions that show them, turn the screen off and on or switch kiosk mode; the command,
 * screen capture and location services started. Without credentials it hands over to PairingActivity.
 */
class MainActivity : HiltMainActivityBase() {
    lateinit var playbackEngine: PlaybackEngine
    lateinit var emergencyManager: EmergencyManager
    lateinit var brightnessDispatcherObj: BrightnessDispatcher
    lateinit var kioskManagerObj: KioskManager
    /**
     * Read right after super.onCreate at the pairing check, so it must be assigned by then; an
     * unassigned lateinit throws on first read.
     */
    lateinit var credentials: CredentialsRepository
    lateinit var deviceStateStore: DeviceStateStore

    lateinit var emergencyOverlay: EmergencyOverlay
    lateinit var maintenanceView: TextView

    private val maintenanceReceiver = MaintenanceReceiver(0, this)
    private val brightnessListener = MainActivityDispatch(this, 1)
    /**
     * True only once the pairing check passed. An unpaired instance never registered receivers or
     * listeners, and unregisterReceiver on an unregistered receiver throws
     * IllegalArgumentException, so onDestroy skips its teardown.
     */
    private var started = false

    /** ScreenController's ACTION_SCREEN_OFF/ON: the panel goes dark and may sleep, or comes back. */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the ON action turns the screen on; the filter admits just OFF and ON, so any
            // other value here means OFF.
            setScreenOn(intent.action == "com.jaltevia.signage.ACTION_SCREEN_ON")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!credentials.isPaired()) {
            startActivity(Intent(this, PairingActivity::class.java))
            finish()
            // Returning here leaves started false, with no views, receivers or services set up.
            return
        }
        started = true
        val root = KioskTouchLayout(this)
        maintenanceView = TextView(this).apply {
            setBackgroundColor(Color.parseColor("#202124"))
            setTextColor(Color.WHITE)
            textSize = 32f
            gravity = Gravity.CENTER
            visibility = View.GONE
            // A Z of 100 draws the text above any sibling in the root layout with a lower Z,
            // whatever order the siblings were added in; the root is also the engine's container.
            translationZ = OVERLAY_Z
        }
        emergencyOverlay = EmergencyOverlay(this)
        val full = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        root.addView(maintenanceView, full)
        root.addView(emergencyOverlay, FrameLayout.LayoutParams(full))
        setContentView(root)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        PowerScheduleManager.settings = deviceStateStore
        // A commanded schedule's alarms do not outlive a reboot: the stored one is applied again.
        PowerScheduleManager.applyStoredSchedule(this)
        // Maintenance mode set before a restart stays on screen.
        val store = deviceStateStore
        // Shown only when maintenance is enabled and its behavior is "screen"; missing keys read
        // as false and "", so a fresh install shows nothing.
        if (store.prefs.getBoolean(store.maintenanceEnabledKey, false) &&
            store.prefs.getString(store.maintenanceBehaviorKey, "") == "screen") {
            runOnUiThread(MainActivityRunnable(this, store.prefs.getString(store.maintenanceNoteKey, ""), 0))
        }
        // A device with no stored lock uses "auto".
        runOnUiThread(MainActivityRunnable(this, store.getOrientationLock() ?: "auto", 1))
        EmergencyManager.listener = MainActivityDispatch(this, 2)
        // An emergency already active when this screen is built is shown at once, without waiting
        // for a later change to reach the listener.
        EmergencyManager.activeEmergency?.let { onEmergencyChanged(it, this) }

        // Both receivers are not exported, so only broadcasts from this app reach them; both are
        // unregistered in onDestroy.
        PlatformCompat.registerReceiverNotExported(this, maintenanceReceiver, IntentFilter().apply {
            addAction("com.jaltevia.signage.SHOW_MAINTENANCE_OVERLAY")
            addAction("com.jaltevia.signage.HIDE_MAINTENANCE_OVERLAY")
        })
        registerReceiver(screenReceiver, IntentFilter().apply {
            addAction("com.jaltevia.signage.ACTION_SCREEN_OFF")
            addAction("com.jaltevia.signage.ACTION_SCREEN_ON")
        }, Context.RECEIVER_NOT_EXPORTED)
        brightnessDispatcherObj.addListener(brightnessListener)

        // The engine renders into the kiosk layout and polls this device's manifest.
        playbackEngine.orientationCallback = MainActivityDispatch(this, 0)
        playbackEngine.attach(root)
        // The !! throws NullPointerException if the credentials report paired yet hold no device
        // id.
        playbackEngine.deviceId = credentials.getDeviceId()!!
        PlatformCompat.startServiceForeground(this, Intent(this, DeviceCommandService::class.java))
        PlatformCompat.startServiceForeground(this, Intent(this, ScreenCaptureService::class.java))
        PlatformCompat.startServiceForeground(this, Intent(this, LocationService::class.java))
        // The first manifest poll comes first, then the launch intent's own action, so a
        // screen-off or kiosk action that started the activity also applies on first creation.
        playbackEngine.refresh2()
        handleAction(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // setIntent comes first so getIntent returns this intent. A restart rebuilds the activity
        // through recreate, whose new onCreate passes the restart intent to handleAction, which
        // only logs it.
        if (intent.action == ACTION_RESTART_APP) recreate() else handleAction(intent)
    }

    /** The actions the command handlers launch this activity with. */
    private fun handleAction(intent: Intent?) {
        when (intent?.action) {
            "com.jaltevia.signage.ACTION_SCREEN_OFF" -> setScreenOn(false)
            "com.jaltevia.signage.ACTION_SCREEN_ON" -> setScreenOn(true)
            "com.jaltevia.signage.ACTION_ENABLE_KIOSK" -> kioskManagerObj.enableKiosk(this)
            "com.jaltevia.signage.ACTION_DISABLE_KIOSK" -> disableKiosk(this)
            ACTION_RESTART_APP -> Log.i("MainActivity", "Restarted by command")
        }
    }

    /** The MENU key of a remote opens the device menu. */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Every other key keeps the default handling; MENU is consumed on key up, so the dialog
        // opens once per press.
        if (keyCode != KeyEvent.KEYCODE_MENU) return super.onKeyUp(keyCode, event)
        showDeviceMenu()
        return true
    }

    /**
     * The order of the items fixes their indices: 0 is refresh and 1 is unpair, as
     * onDeviceMenuItemClicked expects.
     */
    fun showDeviceMenu(): AlertDialog = AlertDialog.Builder(this)
        .setTitle("Device")
        .setItems(arrayOf("Refresh content", "Unpair device"), DialogClickListener(this, 1))
        .show()

    override fun onDestroy() {
        if (!started) return super.onDestroy()
        brightnessDispatcherObj.removeListener(brightnessListener)
        // A newer screen (restart_app creates it before this one goes) keeps the engine polling.
        if (playbackEngine.container.context === this) playbackEngine.pausePolling()
        // Cleared only while it still points at this instance, so a newer screen's callback
        // survives; the emergency listener below follows the same rule.
        if (playbackEngine.orientationCallback?.activity === this) playbackEngine.orientationCallback = null
        unregisterReceiver(maintenanceReceiver)
        unregisterReceiver(screenReceiver)
        if (EmergencyManager.listener?.activity === this) EmergencyManager.listener = null
        super.onDestroy()
    }

    fun showMaintenanceOverlay(note: String?) {
        // A null or blank note shows just "Under maintenance"; a note "Back at 9" shows "Under
        // maintenance", a blank line, then "Back at 9".
        maintenanceView.text = if (note.isNullOrBlank()) "Under maintenance" else "Under maintenance\n\n$note"
        maintenanceView.visibility = View.VISIBLE
        maintenanceView.bringToFront()
    }

    fun hideMaintenanceOverlay() {
        maintenanceView.visibility = View.GONE
    }

    fun setScreenOn(on: Boolean) {
        window.attributes = window.attributes.apply {
            // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system, so a level set through
            // applyBrightnessLambda is dropped when the screen comes back on; 0f is the darkest
            // level.
            screenBrightness = if (on) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE else 0f
        }
        // Clearing FLAG_KEEP_SCREEN_ON lets the device sleep while the screen is off.
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Log.i("MainActivity", "Screen ${if (on) "on" else "off"}")
    }

    companion object {
        const val ACTION_RESTART_APP = "com.jaltevia.signage.ACTION_RESTART_APP"
        private const val OVERLAY_Z = 100f

        @JvmStatic
        fun playbackEngineOf(a: MainActivity): Any = a.playbackEngine

        @JvmStatic
        fun showMaintenanceOverlayNow(a: MainActivity, note: String?) = a.showMaintenanceOverlay(note)

        @JvmStatic
        fun applyOrientationLock(a: MainActivity, lock: String) {
            onOrientationLockChanged(a, lock)
        }

        /** The device menu: item 0 polls the manifest now, item 1 asks to confirm the unpair. */
        @JvmStatic
        fun onDeviceMenuItemClicked(a: MainActivity, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            when (which) {
                // which is the item index from showDeviceMenu; any other value only dismisses.
                0 -> a.playbackEngine.refresh2()
                1 -> AlertDialog.Builder(a)
                    .setMessage("Unpair this device and return to pairing?")
                    .setPositiveButton("Unpair", DialogClickListener(a, 0))
                    .setNegativeButton("Cancel", null)
                    .show()
            }
        }

        /** Unpair confirmed: the backend is told, the device reset and pairing shown. */
        @JvmStatic
        fun onUnpairConfirmed(a: MainActivity, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            // Runs in lifecycleScope, so the unpair coroutine is cancelled if this activity is
            // destroyed first.
            a.lifecycleScope.launch { UnpairAction.unpairAndExit(a) }
        }

        /** The maintenance overlay hidden (androidx.activity.b_2 kind 9). */
        @JvmStatic
        fun hideMaintenanceView(a: MainActivity) = a.hideMaintenanceOverlay()

        @JvmStatic
        fun onOrientationLockChanged(a: MainActivity, lock: String): Any {
            // portrait and landscape map to fixed orientations; anything else, "auto" included,
            // leaves the orientation unspecified.
            a.requestedOrientation = when (lock) {
                "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            return Unit
        }

        @JvmStatic
        fun applyBrightnessLambda(a: MainActivity, percent: Int): Any {
            // The percent is clamped to 0..100 and scaled: 150 becomes 1.0f, 40 becomes 0.4f and
            // -5 becomes 0f, the same level that setScreenOn(false) uses.
            a.window.attributes = a.window.attributes.apply { screenBrightness = percent.coerceIn(0, 100) / 100f }
            return Unit
        }

        /** The emergency listener: an override is shown (CRITICAL loops the siren), null clears it. */
        @JvmStatic
        fun onEmergencyChanged(override: EmergencyOverride?, a: MainActivity): Any {
            if (override != null) {
                a.emergencyOverlay.showOverride(override)
                // The overlay is shown either way; a siren starts only when the override asks for
                // one.
                if (override.enableSiren) SirenPlayer.start(a.applicationContext)
            } else {
                a.emergencyOverlay.visibility = View.GONE
                // Clearing hides the overlay and stops the siren through its playing flag and
                // thread, even if no siren was started.
                SirenPlayer.playing = false
                SirenPlayer.thread?.interrupt()
                SirenPlayer.thread = null
            }
            return Unit
        }

        @JvmStatic
        fun onPingEvent(a: MainActivity, event: PingEvent): Any {
            Log.i("MainActivity", "Ping for ${event.deviceId} from ${event.requestedBy}")
            return Unit
        }

        /** Leaves kiosk mode (the PIN dialog's unlock action). */
        @JvmStatic
        fun disableKiosk(a: MainActivity): Any {
            try {
                a.stopLockTask()
            } catch (e: Exception) {
                Log.w("KioskManager", "stopLockTask failed: ${e.message}")
            }
            // kiosk_enabled is stored false even when stopLockTask failed.
            a.getSharedPreferences("kiosk_prefs", Context.MODE_PRIVATE).edit().putBoolean("kiosk_enabled", false).apply()
            Log.i("KioskManager", "Kiosk disabled")
            return Unit
        }
    }
}
