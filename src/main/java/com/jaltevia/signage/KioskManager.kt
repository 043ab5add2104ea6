package com.jaltevia.signage

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Manages kiosk mode, which keeps the device locked to this app.
 *
 * Two modes:
 *
 * 1. Device Owner Mode:
 *    Uses DevicePolicyManager.setLockTaskPackages() for true kiosk.
 *    Requires the app to be provisioned as device owner.
 *    All navigation (home, recents, status bar) is blocked.
 *
 * 2. Lock Task Fallback:
 *    Uses startLockTask() for screen pinning.
 *    Works without provisioning.
 *
 * Leaving kiosk mode requires an exit PIN, which is generated randomly
 * on first use and kept in EncryptedSharedPreferences.
 */
object KioskManager {

    /**
     * Plain prefs hold only the enabled flag. The PIN, the fail count and the lockout end live in
     * the encrypted file.
     */
    private const val PREFS_NAME = "kiosk_prefs"
    private const val KEY_ENABLED = "kiosk_enabled"
    private const val SECURE_PREFS_NAME = "kiosk_secure_prefs"
    private const val KEY_PIN = "exit_pin"
    /**
     * The third consecutive failure starts a 60 s lockout.
     */
    private const val MAX_ATTEMPTS = 3
    private const val LOCKOUT_DURATION_MS = 60_000L
    private const val KEY_PIN_FAIL_COUNT = "pin_fail_count"
    private const val KEY_PIN_LOCKOUT_UNTIL = "pin_lockout_until"

    @JvmField var tapCount = 0
    @JvmField var tapWindowStart = 0L

    /**
     * Enable kiosk mode for this device.
     */
    fun enableKiosk(activity: MainActivity) {
        // Any exception is logged and swallowed. The enabled flag is written only if both lock
        // calls before it complete.
        try {
            val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE)
                as DevicePolicyManager
            val adminComponent = ComponentName(activity, AdminReceiver::class.java)

            // setLockTaskPackages must run before startLockTask, so the start enters full lock
            // task mode for an allowed package instead of screen pinning.
            if (dpm.isDeviceOwnerApp(activity.packageName)) {
                // Device Owner mode — full kiosk
                dpm.setLockTaskPackages(
                    adminComponent,
                    arrayOf(activity.packageName)
                )
                activity.startLockTask()
            } else {
                // Lock Task fallback — screen pinning
                activity.startLockTask()
            }

            // Mark as enabled
            activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ENABLED, true)
                .apply()

            // This is queried again only for the log line.
            val isDeviceOwner = dpm.isDeviceOwnerApp(activity.packageName)
            // The PIN is generated lazily in showExitPinDialog().

            Log.i("KioskManager", "Kiosk enabled (deviceOwner=$isDeviceOwner)")
        } catch (e: Exception) {
            Log.e("KioskManager", "Failed to enable kiosk", e)
        }
    }

    /** Returns true if the PIN is currently locked out. */
    fun isLockedOut(context: Context): Boolean {
        // Without encrypted prefs there is no stored lockout, so this reports not locked out.
        val prefs = getSecurePrefs(context) ?: return false
        val lockoutUntil = prefs.getLong(KEY_PIN_LOCKOUT_UNTIL, 0L)
        // The lockout is measured against the wall clock, so changing the clock moves its end.
        return System.currentTimeMillis() < lockoutUntil
    }

    /** Clear lockout state after a successful unlock. */
    fun clearLockout(context: Context) {
        // The whole chain is skipped when encrypted prefs cannot be opened.
        getSecurePrefs(context)?.edit()
            ?.putInt(KEY_PIN_FAIL_COUNT, 0)
            ?.putLong(KEY_PIN_LOCKOUT_UNTIL, 0L)
            ?.apply()
    }

    /** Returns a SHA-256 hex digest of the given string, truncated to 12 characters for compact logging. */
    fun hashPin(value: String): String =
        java.security.MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(12)

    /**
     * Returns an AES-256-GCM EncryptedSharedPreferences instance backed by the Android Keystore,
     * or null if it cannot be created.
     */
    fun getSecurePrefs(context: Context) = try {
        // A new MasterKey and prefs instance is built on every call, so each call in the dialog
        // reads the stored state afresh.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            SECURE_PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        Log.e("KioskManager", "EncryptedSharedPreferences unavailable: ${e.message}")
        null
    }

    /**
     * Show a PIN dialog to exit kiosk mode.
     * The PIN is generated randomly on first use.
     */
    @JvmStatic
    fun showExitPinDialog(activity: Activity, onUnlock: () -> Any?) {
        // Lockout is checked here and again on Confirm, because a lockout can begin while a dialog
        // is open.
        if (isLockedOut(activity)) {
            val lockoutUntil = getSecurePrefs(activity)?.getLong(KEY_PIN_LOCKOUT_UNTIL, 0L) ?: 0L
            // Integer division floors the result. A lockout ending 45,500 ms from now shows 45s.
            val remaining = ((lockoutUntil - System.currentTimeMillis()).coerceAtLeast(0L)) / 1000
            Toast.makeText(activity, "Too many attempts. Try again in ${remaining}s", Toast.LENGTH_LONG).show()
            return
        }

        val layout = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(48, 32, 48, 16)
        }

        val pinLabel = android.widget.TextView(activity).apply {
            text = "Enter exit PIN"
            textSize = 16f
        }

        val pinField = android.widget.EditText(activity).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "PIN"
        }

        layout.addView(pinLabel)
        layout.addView(pinField)

        AlertDialog.Builder(activity)
            .setTitle("Exit Kiosk Mode")
            .setView(layout)
            .setPositiveButton("Confirm") { _, _ ->
                if (isLockedOut(activity)) {
                    val lockoutUntil = getSecurePrefs(activity)?.getLong(KEY_PIN_LOCKOUT_UNTIL, 0L) ?: 0L
                    val remaining = ((lockoutUntil - System.currentTimeMillis()).coerceAtLeast(0L)) / 1000
                    Toast.makeText(activity, "Locked out. Try again in ${remaining}s", Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                // Trimming lets "123456 " match "123456". Otherwise the match is exact.
                val entered = pinField.text.toString().trim()
                // Generate and store the PIN on first use.
                val securePrefs = getSecurePrefs(activity)
                val storedPin = if (securePrefs == null) {
                    // EncryptedSharedPreferences unavailable — compare against a fresh random PIN
                    "%06d".format(java.security.SecureRandom().nextInt(1_000_000))
                } else {
                    var pin = securePrefs.getString(KEY_PIN, null)
                    // A blank stored PIN is treated as absent and replaced.
                    if (pin.isNullOrBlank()) {
                        pin = "%06d".format(java.security.SecureRandom().nextInt(1_000_000))
                        securePrefs.edit().putString(KEY_PIN, pin).apply()
                        Log.i("KioskManager", "PIN generated on first use")
                    }
                    pin
                }

                if (entered == storedPin) {
                    // Resetting the count and lockout gives the next exit attempt three fresh
                    // tries.
                    clearLockout(activity)
                    Log.i("KioskManager", "PIN correct — exiting kiosk")
                    onUnlock()
                } else {
                    // Increment failure count via EncryptedSharedPreferences
                    val secPrefs = getSecurePrefs(activity)
                    if (secPrefs != null) {
                        // The count is reset only on success, not when a lockout expires. Once
                        // three failures are reached, each later failure renews the 60 s lockout.
                        val failCount = secPrefs.getInt(KEY_PIN_FAIL_COUNT, 0) + 1
                        secPrefs.edit().putInt(KEY_PIN_FAIL_COUNT, failCount).apply()
                        if (failCount >= MAX_ATTEMPTS) {
                            val lockoutUntil = System.currentTimeMillis() + LOCKOUT_DURATION_MS
                            secPrefs.edit().putLong(KEY_PIN_LOCKOUT_UNTIL, lockoutUntil).apply()
                            Log.w("KioskManager", "PIN lockout activated for ${LOCKOUT_DURATION_MS / 1000}s after $failCount failed attempts")
                        }
                    }
                    // This is re-read from the store. If encrypted prefs are unavailable it reads
                    // 0, so the toast always shows 3 remaining. After the second failure it shows
                    // "1 attempt remaining".
                    val currentCount = getSecurePrefs(activity)?.getInt(KEY_PIN_FAIL_COUNT, 0) ?: 0
                    val remaining = MAX_ATTEMPTS - currentCount
                    Log.w("KioskManager", "PIN incorrect (attempt $currentCount/$MAX_ATTEMPTS)")
                    if (isLockedOut(activity)) {
                        Toast.makeText(activity, "Locked out for ${LOCKOUT_DURATION_MS / 1000}s", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(activity, "Incorrect PIN — $remaining attempt${if (remaining == 1) "" else "s"} remaining", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
