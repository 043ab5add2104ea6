/*
 * Carries one renderer's health report: a state, a reason, timestamps, a failure count and extras.
 */
package app.health

data class RendererHealth(
    val status: HealthState,
    val reason: String,
    val lastSuccessAtMs: Long = 0L,
    val lastAttemptAtMs: Long = 0L,
    val consecutiveFailures: Int = 0,
    val extras: Map<String, Any> = emptyMap(),
) {
   companion object {
       /**
        * Fallback report with zero timestamps and failures, used when a renderer reports no
        * health.
        */
       val UNKNOWN = RendererHealth(HealthState.UNKNOWN, "renderer_does_not_report_health")
   }
}
