/*
 * Runs one pairing attempt: activation on the IO dispatcher, then credential storage, a client
 * reset and a switch to MainActivity. On any exception it shows a failure message and re-enables
 * the button instead. Only the network call leaves the caller's context, so the view updates
 * assume the caller runs on the main thread.
 */
package com.jaltevia.signage

import android.content.Intent
import android.util.Log
import android.widget.Button
import android.widget.TextView
import com.jaltevia.signage.network.HttpClientProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Performs pairing activation. Stores credentials ONLY after success.
 * NEVER creates pairing code here.
 */
internal suspend fun pairDevice(
    code: String,
    activity: PairingActivity,
    statusView: TextView,
    pairButton: Button
) {
    try {
        Log.i("PAIRING", "Pairing code=$code")

        val res = withContext(Dispatchers.IO) {
            requestActivation(code)
        }

        // Reached only after activation returned both values. With null preferences the writes are
        // silently skipped, and display_token receives the same trimmed key as device_key.
        activity.credentials.preferences?.edit()?.putString("device_id", res.deviceId.trim())?.apply()
        activity.credentials.preferences?.edit()?.putString("device_key", res.deviceKey.trim())?.apply()
        activity.credentials.preferences?.edit()?.putString("display_token", res.deviceKey.trim())?.apply()

        HttpClientProvider.reset()

        statusView.text = "Paired successfully"

        activity.startActivity(Intent(activity, MainActivity::class.java))
        activity.finish()

    } catch (e: Exception) {

        Log.e("PAIRING", "Pairing failed", e)

        statusView.text = "Pairing failed: ${e.message ?: e.javaClass.simpleName}"
        pairButton.isEnabled = true
    }
}
