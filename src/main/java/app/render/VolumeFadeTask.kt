package app.render

import kotlin.jvm.internal.Ref

/** Runnable that performs one step of a volume fade and reschedules itself until done. */
class VolumeFadeTask(
    private val zone: MusicZone,
    private val currentStep: Ref.IntRef,
    private val startVolume: Float,
    private val volumeStep: Float,
    private val stepDurationMs: Long,
    private val targetVolume: Float,
    private val onComplete: () -> Unit,
) : Runnable {

    override fun run() {
        // While suspended, the fade stops without rescheduling and onComplete is never called.
        if (zone.suspended) return

        // For example, startVolume 0 and volumeStep 0.05 give 0.05 at step 1 and 1.0 at step 20.
        // Results are clamped to 0..1.
        currentStep.element++
        val newVolume = (volumeStep * currentStep.element + startVolume).coerceIn(0f, 1f)
        zone.player?.setVolume(newVolume)

        // The fade runs in 20 steps
        if (currentStep.element < 20) {
            // Continue fading
            zone.fadeTask = this
            // zone.fadeTask keeps the pending instance so the zone can reach it.
            zone.handler.postDelayed(this, stepDurationMs)
        } else {
            // Done — ensure exact target volume
            zone.player?.setVolume(targetVolume)
            // The target is set exactly above, because the stepped value can stop short of it.
            zone.fadeTask = null
            onComplete.invoke()
        }
    }
}
