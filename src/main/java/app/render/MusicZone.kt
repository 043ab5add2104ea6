package app.render

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.jaltevia.signage.MainActivity
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.background.DeferredAction

/**
 * Background music playback on its own ExoPlayer, independent of the render mode.
 *
 * Music follows [MusicSlot]s evaluated against the current weekday and time of day,
 * and is held back while video content is active.
 */
class MusicZone(
    private val activity: MainActivity,
    internal val scope: CoroutineScope,
) {
    /**
     * Every player, fade and stop step runs on this main-thread handler, so volume changes and
     * stops keep their posting order.
     */
    val handler = Handler(Looper.getMainLooper())
    val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // ── public state ──
    var activeSlot: MusicSlot? = null
        private set

    // ── music state ──
    var slots: List<MusicSlot> = emptyList()
    /**
     * The playback monitor exists only on API 26 (O) and up; on older devices it stays null.
     */
    internal val playbackMonitor: AudioPlaybackMonitor? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) AudioPlaybackMonitor(this) else null
    private val trackCache = TrackCache()
    internal var player: ExoPlayer? = null
    private var playing = false
    var suspended = false        // while true, schedule evaluation is skipped
    private var stopTask: Runnable? = null
    internal var pendingTask: Runnable? = null
    private var pendingStartTime: Long = 0
    internal var fadeTask: Runnable? = null
    var contentActive = false    // true while video content is actively playing
    var isActive = false         // true while a slot's music is started
    var isReleased = false
    // The player is built without audio focus handling, so focus is never requested or held.
    var focusListener: AudioManager.OnAudioFocusChangeListener? = null
    var hasAudioFocus = false
    private var scheduleTask: Runnable? = null
    // Set while music is held because another app plays media.
    private var heldForExternal = false

    /** Replaces the schedule and (re)starts its evaluation: now, then every 60 s. */
    fun updateSlots(newSlots: List<MusicSlot>) {
        slots = newSlots
        if (player == null) initPlayer()
        scheduleTask?.let { handler.removeCallbacks(it) }
        scheduleTask = DeferredAction(3, this).also { handler.post(it) }
    }

    /** Engine pause: music stops where it is; resume() fades it back in. */
    fun pause() {
        cancelFade()
        player?.pause()
    }

    /** A playlist zone plays audible video: music drops to a low level. */
    fun duck() = fadeVolume(player?.volume ?: 0f, DUCK_VOLUME, 300L, onDone = {})

    fun unduck() = fadeVolume(player?.volume ?: 0f, 1f, 300L, onDone = {})

    /** Another app started or stopped media playback: music is held meanwhile. */
    fun handleExternalAudioChange(externalActive: Boolean) {
        if (externalActive && player?.isPlaying == true) {
            heldForExternal = true
            pause()
        } else if (!externalActive && heldForExternal) {
            heldForExternal = false
            if (!contentActive) resume()
        }
    }

    fun stopPlayback() {
        cancelStopTask()
        cancelFade()
        player?.stop()
        playing = false
        isActive = false
    }

    fun cancelPendingTasks() {
        cancelStopTask()
        cancelFade()
        scheduleTask?.let { handler.removeCallbacks(it) }
        scheduleTask = null
    }

    // ── public API ──

    /** Create the music ExoPlayer. */
    fun initPlayer() {
        // A player built earlier is released, not left holding its codecs and threads.
        player?.release()
        // handleAudioFocus is false, so this player neither requests audio focus nor pauses or
        // ducks when another app takes it.
        player = ExoPlayer.Builder(activity)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus= */ false
            )
            .build().also {
                // Loops the single track for as long as the slot's window lasts.
                it.repeatMode = Player.REPEAT_MODE_ONE
                it.volume = 1f
            }
        playbackMonitor?.let { audioManager.registerAudioPlaybackCallback(it, handler) }
    }

    // ── schedule evaluation ──

    /**
     * Evaluate the current time against [slots] and start or stop music accordingly.
     * A slot whose window contains the current time is played immediately.
     */
    fun evaluateSchedule() {
        if (suspended) return
        val cal = Calendar.getInstance()
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so dayIndex is 0 for Sunday through 6 for Saturday,
        // matched against activeDays.
        val dayIndex = cal.get(Calendar.DAY_OF_WEEK) - 1
        // Example: 14:35 gives 14 * 60 + 35 = 875.
        val currentMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)

        // Slots are tested in list order, so when windows overlap the earlier slot wins.
        val activeSlotNow = slots.firstOrNull { slot ->
            if (dayIndex !in slot.activeDays) return@firstOrNull false
            val startMin = parseMinutes(slot.startTime)
            val endMin   = parseMinutes(slot.endTime)
            // Same-day window with an exclusive end. Equal start and end gives an empty range, so
            // that slot never matches.
            if (startMin <= endMin) {
                currentMinutes in startMin until endMin
            } else {
                // Window crossing midnight, e.g. 22:00 to 06:00 (1320 to 360), matches from 1320
                // on or before 360.
                currentMinutes >= startMin || currentMinutes < endMin
            }
        }

        // The stop is posted to the handler because the player is driven from the main thread.
        if (activeSlotNow == null && activeSlot != null) {
            Log.i("MusicZone", "Outside schedule window — stopping")
            activeSlot = null
            handler.post {
                stopPlayback()
            }
            return
        }

        // Slots are compared by trackUrl, so moving into another slot with the same track keeps
        // playing and leaves activeSlot on the earlier slot.
        if (activeSlotNow != null && activeSlotNow.trackUrl != activeSlot?.trackUrl) {
            Log.i("MusicZone", "Music slot active: ${activeSlotNow.trackName}")
            activeSlot = activeSlotNow
            // Only records the slot here. Because activeSlot now has this trackUrl, later
            // evaluations of the same slot do not reach the start branch.
            if (contentActive) {
                Log.d("MusicZone", "Schedule matched but content is active — will play after content stops")
            } else {
                // Loading runs on the IO dispatcher, playback on the main thread. Joining
                // mid-window skips the fade-in.
                scope.launch(Dispatchers.IO) { startSlotInternal(activeSlotNow, isJoinMidWindow = true) }
            }
        }
    }

    // ── playback control ──

    /** Restart the music player from silence and fade it in. */
    fun resume() {
        // Volume is zeroed before play() so the fade starts from silence instead of a burst at
        // full volume.
        player?.volume = 0f
        player?.play()
        Log.i("MusicZone", "Music resumed — fading in over 1200ms")
        // 1200 ms over 20 steps is one 0.05 increase every 60 ms.
        fadeVolume(0f, 1f, 1200L, onDone = {})
    }

    // ── pure domain logic ──

    /** Parse "HH:MM" → minutes since midnight. */
    internal fun parseMinutes(hhMm: String): Int {
        val parts = hhMm.split(":")
        // Fewer than two fields gives 0 (midnight), and a non-numeric field counts as 0. Hours are
        // not range-checked: "9:5" gives 545 and "25:00" gives 1500.
        if (parts.size < 2) return 0
        return (parts[0].toIntOrNull() ?: 0) * 60 + (parts[1].toIntOrNull() ?: 0)
    }

    // ── internal playback helpers ──

    internal suspend fun startSlotInternal(slot: MusicSlot, isJoinMidWindow: Boolean) {
        // While suspended, this only records when the start was due. Nothing is loaded or played.
        if (suspended) {
            Log.d("MusicZone", "startSlotInternal: suspended — queuing")
            pendingStartTime = System.currentTimeMillis() + slot.startDelayMs
            return
        }
        isActive = true
        // Suspends until the track is loaded, so playback starts only after the load returns.
        trackCache.load(slot.trackUrl, slot.trackName)
        withContext(Dispatchers.Main) { playInternal(slot, isJoinMidWindow) }
    }

    private fun playInternal(slot: MusicSlot, isJoinMidWindow: Boolean) {
        val mp = player ?: return
        mp.setMediaItem(slot.toMediaItem(trackCache.resolveUri(slot.trackUrl, slot.trackUrl)))
        mp.prepare()
        mp.playWhenReady = true

        if (isJoinMidWindow) {
            Log.i("MusicZone", "Mid-window join — skipping fade-in (slot: ${slot.trackName})")
            // A join inside a running window starts at full volume with no fade.
            mp.volume = 1f
        } else {
            mp.volume = 0f
            fadeVolume(0f, 1f, MusicSlot.FADE_IN_MS, onDone = {})
        }
        playing = true
    }

    internal fun fadeVolume(startVol: Float, endVol: Float, durationMs: Long, onDone: () -> Unit) {
        // Any running fade is cancelled first, so only one fade drives the volume at a time.
        cancelFade()
        val steps = 20L
        // Integer division. For example 1200 / 20 = 60 ms, and a duration under 20 ms gives 0 ms
        // steps.
        val stepMs = durationMs / steps
        val volInc = (endVol - startVol) / steps
        var step = 0L
        val task = object : Runnable {
            override fun run() {
                step++
                val newVol = (startVol + volInc * step).coerceIn(0f, 1f)
                player?.volume = newVol
                if (step < steps) {
                    handler.postDelayed(this, stepMs)
                } else {
                    // The last step sets the exact target, so float rounding across 20 increments
                    // cannot leave the volume slightly off.
                    player?.volume = endVol.coerceIn(0f, 1f)
                    fadeTask = null
                    onDone()
                }
            }
        }
        fadeTask = task
        // The first step runs after one stepMs, not immediately.
        handler.postDelayed(task, stepMs)
    }

    internal fun cancelFade() {
        fadeTask?.let { handler.removeCallbacks(it) }
        fadeTask = null
    }

    companion object {
        private const val DUCK_VOLUME = 0.2f
    }

    private fun cancelStopTask() {
        stopTask?.let { handler.removeCallbacks(it) }
        stopTask = null
    }
}
