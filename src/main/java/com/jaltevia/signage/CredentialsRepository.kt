/*
 * Stores pairing credentials in a SharedPreferences object produced lazily by preferencesLazy, and
 * copies credentials from two older encrypted stores into a given preferences object. A device
 * counts as paired only when both the stored id and key are non-blank. Migration is guarded by a
 * flag that is written only after both legacy stores have been read. The property forms and the
 * companion all read through getPreferences and getDeviceId.
 */
package com.jaltevia.signage

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class CredentialsRepository(val context: Context) {
    /**
     * Resolved on the first getPreferences call. If the value is null, every getter returns null
     * and isPaired is false.
     */
    val preferencesLazy = lazy<Any?>(androidx.activity.c_2(5, this))

    fun getPreferences(): SharedPreferences? = preferencesLazy.value as SharedPreferences?

    fun isPaired(): Boolean = !getDeviceId().isNullOrBlank() && !getDeviceKey().isNullOrBlank()
    /**
     * A blank stored value is treated the same as an absent one.
     */
    fun getDeviceId(): String? = getPreferences()?.getString("device_id", null)?.takeIf { !it.isBlank() }
    fun getDeviceKey(): String? = getPreferences()?.getString("device_key", null)?.takeIf { !it.isBlank() }
    /**
     * Removes every key in these preferences, including the migration flag when it lives in the
     * same store; apply writes asynchronously.
     */
    fun clearCredentials() { getPreferences()?.edit()?.clear()?.apply(); Log.i("CredentialsRepo", "All credentials cleared") }

    /**
     * Writes go to the prefs passed in, while the isPaired value in the completion log reads
     * getPreferences().
     */
    fun migrateLegacyPrefs(prefs: android.content.SharedPreferences) {
        if (prefs.getBoolean("_migrated_v1", false)) return
        try {
            val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            // Read from lumina_secure_prefs
            runCatching { EncryptedSharedPreferences.create(context, "lumina_secure_prefs", key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM).let { legacy ->
                prefs.edit().apply {
                    // A legacy value that is present overwrites the current one; an absent legacy
                    // key leaves prefs untouched.
                    legacy.getString("device_id", null)?.let { putString("device_id", it) }
                    legacy.getString("device_key", null)?.let { putString("device_key", it) }
                    legacy.getString("display_token", null)?.let { putString("display_token", it) }
                }.apply()
                Log.i("CredentialsRepo", "Migrated from lumina_secure_prefs")
            } }
                .getOrThrow()
            // Read from device_auth
            runCatching { EncryptedSharedPreferences.create(context, "device_auth", key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM).let { old ->
                prefs.edit().apply {
                    old.getString("p12_password", null)?.let { putString("p12_password", it) }
                    // apply above has already updated prefs in memory, so a device_key copied from
                    // the first store wins over api_key.
                    if (prefs.getString("device_key", null).isNullOrBlank()) old.getString("api_key", null)?.let { putString("device_key", it) }
                }.apply()
                Log.i("CredentialsRepo", "Migrated from device_auth")
            } }
                .getOrThrow()

            // A failure of either legacy store is rethrown, so the flag is set only once both
            // were read.
            prefs.edit().putBoolean("_migrated_v1", true).apply()
            Log.i("CredentialsRepo", "Credential migration complete — isPaired=${isPaired()}")
        } catch (e: Exception) {
            // The flag stays unset, so the next call tries both stores again.
            Log.w("CredentialsRepo", "Migration failed (non-fatal, will retry next launch): ${e.message}")
        }
    }

    // Property forms for the Kotlin callers that read them as properties, and the call forms
    // deviceId()/deviceKey() that the command bus uses; Java keeps the getters above.
    val preferences: SharedPreferences? @JvmName("preferences") get() = getPreferences()
    val deviceId: String? @JvmName("deviceIdValue") get() = getDeviceId()
    val deviceKey: String? @JvmName("deviceKeyValue") get() = getDeviceKey()
    fun deviceId(): String? = getDeviceId()
    fun deviceKey(): String? = getDeviceKey()

    /**
     * Each call builds a new repository on App.appContext, so its lazy preferences are resolved
     * again.
     */
    companion object {
        /** The stored device id for callers that hold no instance (the playlist-cache clean-up). */
        fun deviceId(): String? = CredentialsRepository(App.appContext).getDeviceId()
    }
}
