package com.jaltevia.signage

/**
 * Plain holder; no field is validated or range-checked here.
 */
data class LogSettings(
    val scope: String,
    val customTags: String?,
    val retentionHours: Int,
    val storageCapMb: Int,
    val uploadSchedule: String,
)
