/*
 * Carries out one device control action chosen by an integer code: 0 and any unknown code relaunch
 * MainActivity in a fresh task with a restart action, 1 mutes and 2 unmutes. Muting works on three
 * layers in order: the host session flag and the process-wide AudioSessionHolder, then the system
 * music stream, then the active playback engine and its web zone. Every dependency comes through
 * the host handler. Its session and engine may be null, and the steps that use them are then
 * skipped.
 */
package app.device

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.util.Log
import app.audio.AudioSessionHolder
import com.jaltevia.signage.MainActivity

class AppControlRunnable(
    private val action: Int,
    private val host: SystemCommandHandler
) : Runnable {

    override fun run() {
        when (action) {

            0 -> {
                // NEW_TASK lets the activity be started from a Context that may not be an
                // Activity. CLEAR_TASK drops the activities already in that task, so the app comes
                // back as a single fresh MainActivity.
                val intent = Intent(host.context, MainActivity::class.java).apply {
                    setAction("com.jaltevia.signage.ACTION_RESTART_APP")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK) // Keeps the stack clean
                }
                host.context.startActivity(intent)
            }

            1 -> {
                host.session?.setMuted(true)
                AudioSessionHolder.current = AudioSessionHolder.Session(true)
                // Hard mute at stream level
                try {
                    val audioManager = host.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    // A failure here is only logged, so the engine-level mute below still runs.
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI)
                    Log.i(host.tag, "Muted")
                } catch (e: Exception) {
                    Log.e(host.tag, "Mute failed", e)
                }
                
                // Soft mute within video engines
                host.engine?.activeEngine?.setVolume2(0f)
                host.engine?.activeEngine?.webZone?.setVolume(0)
            }

            2 -> {
                host.session?.setMuted(false)
                AudioSessionHolder.current = AudioSessionHolder.Session(false)
                // Hard unmute at stream level
                try {
                    val audioManager = host.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI)
                    Log.i(host.tag, "Unmuted")
                } catch (e: Exception) {
                    Log.e(host.tag, "Unmute failed", e)
                }

                // Soft unmute within video engines, using the volume override if set
                val volumeOverride = host.session?.volumeOverride ?: 100
                // The override is a percentage. With an override of 40, the engine gets 0.4f and
                // the web zone gets 40. With no session or no override, both get full volume (1.0f
                // and 100).
                host.engine?.activeEngine?.setVolume2(volumeOverride / 100f)
                host.engine?.activeEngine?.webZone?.setVolume(volumeOverride)
            }

            else -> {
                val intent = Intent(host.context, MainActivity::class.java).apply {
                    setAction("com.jaltevia.signage.ACTION_RESTART_APP")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                host.context.startActivity(intent)
                Log.i(host.tag, "App restart triggered")
            }
        }
    }
}
