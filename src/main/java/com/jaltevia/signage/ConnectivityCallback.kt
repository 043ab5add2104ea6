package com.jaltevia.signage

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

private const val TAG = "DeviceCommandService"

/**
 * Network callback shared by two owners, chosen by [kind].
 *
 * For kind 0 the [target] is the [DeviceCommandService]: when the network becomes
 * available and the backend has never been contacted or contact is stale (over a
 * minute), triggerRecovery() is called; when the network is lost the service enters
 * offline mode.
 */
class ConnectivityCallback(
    val kind: Int,
    val target: Any,
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        when (kind) {
            0 -> {
                val now = System.currentTimeMillis()
                val service = target as DeviceCommandService
                // staleTime is the milliseconds since last contact; contact 90 s ago gives 90000,
                // which triggers recovery, while 30 s ago does nothing.
                val staleTime = now - service.lastBackendContactAt
                // A zero timestamp marks no backend contact yet, which is logged separately from a
                // stale one.
                if (service.lastBackendContactAt == 0L) {
                    Log.i(TAG, "Network available, first-ever contact attempt — triggering recovery")
                    // wasOffline is cleared before recovery starts.
                    service.wasOffline = false
                    service.triggerRecovery("network-callback")
                } else if (staleTime > 60_000) {
                    Log.i(TAG, "Network available, backend contact stale by ${staleTime}ms — triggering recovery")
                    service.wasOffline = false
                    service.triggerRecovery("network-callback")
                }
            }
        }
    }

    override fun onLost(network: Network) {
        when (kind) {
            0 -> {
                Log.w(TAG, "Network lost — entering offline mode")
                val service = target as DeviceCommandService
                service.wasOffline = true
                // Offline handling runs as a posted task on mainHandler, not on the callback's
                // thread.
                service.mainHandler.post(CommandServiceTask(service, 2))
            }
        }
    }
}
