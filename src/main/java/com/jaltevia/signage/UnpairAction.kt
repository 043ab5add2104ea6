/*
 * Unpairs the device. It first tries a backend unpair on the IO dispatcher and only logs any
 * exception from it. It then always runs the local teardown: it stops playback and the command
 * service, resets app data, clears credentials and relaunches pairing as a fresh task.
 */
package com.jaltevia.signage

import android.content.Intent
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Unpair / factory reset flow for [MainActivity].
 */
object UnpairAction {

    /** Best-effort backend unpair; a failure is logged and ignored. */
    suspend fun unpairBackend(activity: MainActivity) = try {
        val applicationContext = activity.applicationContext
        withContext(Dispatchers.IO) { OperationService(applicationContext).unpair() }
    } catch (e: Exception) {
        Log.w("MainActivity", "Backend unpair failed (proceeding): ${e.message}")
    }

    /** Best-effort cloud unpair; always runs the local factory reset. */
    suspend fun unpairAndExit(activity: MainActivity) {
        // The finally block runs the teardown even when the backend call is cancelled.
        try {
            withContext(Dispatchers.IO) { unpairBackend(activity) }
        } finally {
            PlaybackEngine.stopUnscoped(activity.playbackEngine)
            activity.stopService(Intent(activity, DeviceCommandService::class.java))
            app.util.SignageUtils.factoryReset(activity.applicationContext)
            activity.credentials.clearCredentials()
            activity.startActivity(
                Intent(activity, PairingActivity::class.java).apply {
                    // CLEAR_TASK together with NEW_TASK drops every activity in the task, so Back
                    // cannot return to the unpaired screen.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                },
            )
            activity.finish()
        }
    }
}
