package com.jaltevia.signage

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject

/**
 * Minimal form of the command service (issue 8 completes it): only what the command callback
 * (CommandCallback kind 0) calls.
 */
open class DeviceCommandService : Service() {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    open suspend fun handleCommand(message: JSONObject) {
        Log.w("DeviceCommandService", "Command not handled yet: ${message.optString("type")}")
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
