/*
 * Holds a display on/off schedule with its days, timezone and enabled flag.
 */
package com.jaltevia.signage

data class Schedule(
    val onTime: String,
    val offTime: String,
    val activeDays: List<*>,
    val timezone: String,
    val enabled: Boolean,
)
