package com.jaltevia.signage

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Routes a message from the transport by its channel: "commands" are queued and run
 * (DeviceCommandService.handleCommand), "manifest" makes the engine poll the manifest now.
 */
class RendererRouteFunction(val service: DeviceCommandService) : (String, JSONObject) -> Unit {
    override fun invoke(channel: String, msg: JSONObject) {
        when (channel) {
            "commands" -> service.scope.launch(Dispatchers.IO) { service.handleCommand(msg) }
            "manifest" -> service.mainHandler.post { service.playbackEngineV2.refresh() }
            else -> Log.d("DeviceCommandService", "Transport message on '$channel' ignored")
        }
    }
}
