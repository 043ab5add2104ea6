package com.jaltevia.signage

/**
 * Override — data class representing an active emergency override received from the server.
 */
data class Override(
    val id: Int,
    val title: String,
    val message: String,
    val priority: Int,        // 3=critical, 2=warning, otherwise info
    val bgColor: String,
    val textColor: String,
    val activatedAt: String?,
    val enableSiren: Boolean
)
