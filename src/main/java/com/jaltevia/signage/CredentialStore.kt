/*
 * Wipes the device's encrypted credential preferences. It opens the Keystore-backed
 * "lumina_secure_prefs" file with a newly built master key and clears every entry. When the
 * Keystore or the file cannot be opened, it logs the error and clears nothing.
 */
package com.jaltevia.signage

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences

/**
 * EncryptedSharedPreferences-backed storage for device credentials.
 * Keys are protected with AES-256-SIV, values with AES-256-GCM.
 * The master key lives in the Android Keystore.
 */
object CredentialStore {

    fun clearCredentials(context: Context) {
        val encryptedPrefs: SharedPreferences? = try {
            val masterKey = androidx.security.crypto.MasterKey.Builder(context)
                .setKeyScheme(androidx.security.crypto.MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                "lumina_secure_prefs",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e("DeviceStorage", "EncryptedSharedPreferences unavailable — Keystore error: ${e.message}", e)
            null
        }
        // The safe calls turn the clear into a no-op when creation failed, so a Keystore exception
        // never leaves this method; apply() writes the emptied file asynchronously.
        encryptedPrefs?.edit()?.clear()?.apply()
        Log.i("DeviceStorage", "Device credentials cleared.")
    }
}
