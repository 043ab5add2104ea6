/*
 * Four health levels, from UNKNOWN through HEALTHY and DEGRADED to FAILING.
 */
package app.health

enum class HealthState { UNKNOWN, HEALTHY, DEGRADED, FAILING }
