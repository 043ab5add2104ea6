package com.jaltevia.signage

/**
 * H.265 codec capability information.
 */
data class H265Support(
    val supported: Boolean,
    val hardwareAccelerated: Boolean,
    val decoderName: String?,
    val maxWidth: Int,
    val maxHeight: Int
)
