package com.jaltevia.signage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import audio.SirenPlayer

/**
 * The player screen: kiosk tap layout at the root, the maintenance and emergency overlays above
 * the content, and the broadcasts that show them or turn the screen off and on.
 */
class MainActivity : HiltMainActivityBase() {
    lateinit var playbackEngine: PlaybackEngine
    lateinit var emergencyManager: EmergencyManager
    lateinit var kioskManagerObj: KioskManager
    lateinit var credentials: CredentialsRepository
    lateinit var deviceStateStore: DeviceStateStore

    lateinit var emergencyOverlay: EmergencyOverlay
    lateinit var maintenanceView: TextView

    private val maintenanceReceiver = MaintenanceReceiver(0, this)

    /** ScreenController's ACTION_SCREEN_OFF/ON: the panel goes dark and may sleep, or comes back. */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            setScreenOn(intent.action == "com.jaltevia.signage.ACTION_SCREEN_ON")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = KioskTouchLayout(this)
        maintenanceView = TextView(this).apply {
            setBackgroundColor(Color.parseColor("#202124"))
            setTextColor(Color.WHITE)
            textSize = 32f
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        emergencyOverlay = EmergencyOverlay(this)
        val full = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        root.addView(maintenanceView, full)
        root.addView(emergencyOverlay, FrameLayout.LayoutParams(full))
        setContentView(root)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        PowerScheduleManager.settings = deviceStateStore
        // Maintenance mode set before a restart stays on screen.
        val store = deviceStateStore
        if (store.prefs.getBoolean(store.maintenanceEnabledKey, false) &&
            store.prefs.getString(store.maintenanceBehaviorKey, "") == "screen") {
            showMaintenanceOverlay(store.prefs.getString(store.maintenanceNoteKey, ""))
        }
        EmergencyManager.listener = MainActivityDispatch(this, 2)
        EmergencyManager.activeEmergency?.let { onEmergencyChanged(it, this) }

        PlatformCompat.registerReceiverNotExported(this, maintenanceReceiver, IntentFilter().apply {
            addAction("com.jaltevia.signage.SHOW_MAINTENANCE_OVERLAY")
            addAction("com.jaltevia.signage.HIDE_MAINTENANCE_OVERLAY")
        })
        registerReceiver(screenReceiver, IntentFilter().apply {
            addAction("com.jaltevia.signage.ACTION_SCREEN_OFF")
            addAction("com.jaltevia.signage.ACTION_SCREEN_ON")
        }, Context.RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() {
        unregisterReceiver(maintenanceReceiver)
        unregisterReceiver(screenReceiver)
        if (EmergencyManager.listener?.activity === this) EmergencyManager.listener = null
        super.onDestroy()
    }

    fun showMaintenanceOverlay(note: String?) {
        maintenanceView.text = if (note.isNullOrBlank()) "Under maintenance" else "Under maintenance\n\n$note"
        maintenanceView.visibility = View.VISIBLE
        maintenanceView.bringToFront()
    }

    fun hideMaintenanceOverlay() {
        maintenanceView.visibility = View.GONE
    }

    fun setScreenOn(on: Boolean) {
        window.attributes = window.attributes.apply {
            screenBrightness = if (on) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE else 0f
        }
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Log.i("MainActivity", "Screen ${if (on) "on" else "off"}")
    }

    companion object {
        /** The maintenance overlay hidden (the merged runnable's kind 9). */
        @JvmStatic
        fun hideMaintenanceView(a: MainActivity) = a.hideMaintenanceOverlay()

        @JvmStatic
        fun onOrientationLockChanged(a: MainActivity, lock: String): Any {
            a.requestedOrientation = when (lock) {
                "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            return Unit
        }

        @JvmStatic
        fun applyBrightnessLambda(a: MainActivity, percent: Int): Any {
            a.window.attributes = a.window.attributes.apply { screenBrightness = percent.coerceIn(0, 100) / 100f }
            return Unit
        }

        /** The emergency listener: an override is shown (CRITICAL loops the siren), null clears it. */
        @JvmStatic
        fun onEmergencyChanged(override: EmergencyOverride?, a: MainActivity): Any {
            if (override != null) {
                a.emergencyOverlay.showOverride(override)
                if (override.priority == 3) SirenPlayer.start(a.applicationContext)
            } else {
                a.emergencyOverlay.visibility = View.GONE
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
            a.getSharedPreferences("kiosk_prefs", Context.MODE_PRIVATE).edit().putBoolean("kiosk_enabled", false).apply()
            Log.i("KioskManager", "Kiosk disabled")
            return Unit
        }
    }
}
