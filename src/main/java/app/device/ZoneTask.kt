/*
 * Runs one queued command against its target, chosen by kind: 0 overrides brightness and notifies
 * listeners, 1 sets session, system stream and renderer volume, and any other kind treats value as
 * an index into a NativePlaylistZone's items and preloads that item. The secondary constructor
 * always builds a brightness task, since it passes kind 0.
 */
package app.device

import android.media.AudioManager
import android.util.Log
import app.render.ActiveSlot
import app.render.NativePlaylistZone
import app.render.ZonePreloadListener
import com.jaltevia.signage.ProgressNotifier
import imageloading.ImageLoaderProvider
import imagerequest.ImageRequestBuilder

class ZoneTask(
    val value: Int,
    val kind: Int,
    val target: Any
) : Runnable {

    constructor(percent: Int, handler: SystemCommandHandler) : this(percent, 0, handler)

    override fun run() {
        when (kind) {
            BRIGHTNESS -> {
                val handler = target as SystemCommandHandler
                handler.session?.setBrightnessOverride(value)
                ProgressNotifier.notifyListeners(value)
                Log.i(handler.tag, "Brightness dispatched on main thread: $value%")
            }

            VOLUME -> {
                val handler = target as SystemCommandHandler
                val engine = handler.engine
                val tag = handler.tag
                handler.session?.setVolumeOverride(value)
                try {
                    val manager = handler.context.getSystemService("audio") as AudioManager
                    val streamMaxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    // Scales the percent to the stream's step range and truncates, e.g. 50% of 15
                    // steps is 7.5, giving 7. The cap keeps values over 100 in range, e.g. 120%
                    // gives 18, capped to 15.
                    val volume = (value / 100.0f * streamMaxVolume).toInt().coerceAtMost(streamMaxVolume)
                    manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI)
                    Log.i(tag, "Volume set to $value% ($volume/$streamMaxVolume) on STREAM_MUSIC")
                } catch (e: Exception) {
                    Log.e(tag, "Volume set failed", e)
                }
                // The renderer takes a 0 to 1 fraction, while the audio bridge takes the raw
                // percent.
                engine.renderer?.setVolume(value / 100.0f)
                engine.renderer?.audioBridge?.setVolumePercent(value)
            }

            else -> {
                val zone = target as NativePlaylistZone
                // Clears the pending task and deadline first, so every return below leaves no
                // stale preload recorded.
                zone.preloadTask = null
                zone.preloadDeadline = 0L
                if (zone.released || zone.released) return
                // An index outside the items ends the task silently.
                val item = zone.items.getOrNull(value) ?: return
                // Images only warm the image loader's cache, so no player is touched.
                if (item.mimeType.startsWith("image/")) {
                    val req = ImageRequestBuilder(zone.activity)
                        .apply { data = item.resolveUri() }.build()
                    ImageLoaderProvider.get(zone.activity).enqueue(req)
                    Log.d("NativePlaylistZone", "Zone ${zone.zoneId}: preloading image cache idx=$value")
                } else {
                    // Loads into whichever slot is not on screen, e.g. with A active the video
                    // goes to B's player.
                    val slot = if (zone.activeSlot == ActiveSlot.A) ActiveSlot.B else ActiveSlot.A
                    val player = zone.playerFor(slot)
                    if (slot == zone.activeSlot) return
                    // Detaches the previous listener, so a player only ever carries the newest
                    // preload listener.
                    zone.removePreloadListener()
                    NativePlaylistZone.prepareItem(player, item)
                    zone.preloadedIndex = value
                    val listener = ZonePreloadListener(zone, value)
                    zone.preloadListener = listener
                    player.addListener(listener)
                    Log.d("NativePlaylistZone", "Zone ${zone.zoneId}: preloading video idx=$value into slot $slot")
                }
            }
        }
    }

    private companion object {
        const val BRIGHTNESS = 0
        const val VOLUME = 1
    }
}
