/*
 * Holds log retention, storage cap, scope, custom tags and upload schedule settings.
 */
package com.jaltevia.signage

data class LogSettings(
    val retentionHours: Int,
    val storageCapMb: Int,
    val scope: String,
    val customTags: String?,
    val uploadSchedule: String,
)
