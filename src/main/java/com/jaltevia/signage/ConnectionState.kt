package com.jaltevia.signage

/** The WebSocket link's state, as WebSocketConnection sets it and the watchdog reads it. */
enum class ConnectionState { DISCONNECTED, RECONNECTING, CONNECTED }
