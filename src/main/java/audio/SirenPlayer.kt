package audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

/**
 * The emergency siren: a rising two-tone sweep written to an alarm-stream AudioTrack until
 * [playing] is cleared or [thread] is interrupted.
 */
object SirenPlayer {
    @JvmField @Volatile var playing = false
    @JvmField @Volatile var thread: Thread? = null

    private const val RATE = 22_050

    /** Starts the siren thread for [context] unless it is already playing. */
    @JvmStatic
    fun start(context: android.content.Context) {
        if (playing) return
        playing = true
        thread = Thread(com.jaltevia.signage.DispatchRunnable(context), "siren").apply { start() }
    }

    /** Runs on the siren thread until stopped. */
    @JvmStatic
    fun playLoop() {
        // Half a second sweeping 600 Hz up to 1200 Hz.
        val samples = ShortArray(RATE / 2)
        var phase = 0.0
        for (i in samples.indices) {
            val freq = 600.0 + 600.0 * i / samples.size
            phase += 2 * Math.PI * freq / RATE
            samples[i] = (Math.sin(phase) * Short.MAX_VALUE * 0.8).toInt().toShort()
        }
        @Suppress("DEPRECATION")
        val track = AudioTrack(AudioManager.STREAM_ALARM, RATE, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, samples.size * 2, AudioTrack.MODE_STREAM)
        try {
            track.play()
            while (playing && !Thread.currentThread().isInterrupted) {
                if (track.write(samples, 0, samples.size) <= 0) Thread.sleep(500)
            }
        } finally {
            track.release()
        }
    }
}
