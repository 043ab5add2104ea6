package com.jaltevia.signage

/** A ping request for a device, with who requested it. */
data class PingEvent(
    val deviceId: String,
    val requestedBy: String,
)
