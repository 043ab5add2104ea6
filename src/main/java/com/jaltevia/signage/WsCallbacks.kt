package com.jaltevia.signage

/** WebSocketConnection's callbacks: TransportConnectedAction and CommandHandler fit them. */
typealias NoArgCallback = () -> Any?

typealias StringCallback = (Any?) -> Unit

/** Waits delayMs, then reconnects the socket if it is still active. */
suspend fun delayedReload(delayMs: Long, target: WebSocketConnection) = DelayedReload(target, delayMs).reload()
