package com.jaltevia.signage

import kotlinx.coroutines.delay

/**
 * Waits for the given delay, then connects the target again if it is still active.
 */
class DelayedReload(
    private val reloadTarget: WebSocketConnection,
    private val delayMs: Long
) {

    suspend fun reload() {
        delay(delayMs)
        // Checked after the delay, so a target deactivated meanwhile is not reconnected.
        if (reloadTarget.isActive()) {
            reloadTarget.connect()
        }
    }
}
