package com.jaltevia.signage

/**
 * Override — data class representing an active emergency override received from the server.
 */
data class EmergencyOverride(
    @JvmField val id: Int,
    @JvmField val title: String,
    val message: String,
    @JvmField val priority: Int,        // 3=critical, 2=warning, otherwise info
    val bgColor: String,
    val textColor: String,
    val activatedAt: String?,
    val enableSiren: Boolean
)

/** The emergency record under the other names its callers use. */
typealias Override = EmergencyOverride
