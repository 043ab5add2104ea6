/*
 * Daily on and off times, active days and timezone for device power.
 */
package app.manifest

data class PowerSchedule(val onTime: String, val offTime: String, val activeDays: List<String>, val timezone: String, val enabled: Boolean)
