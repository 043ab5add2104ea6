/*
 * Coordinates every content surface built inside the container: two-slot single-item media, the
 * web bridge, the zone host, native playlist zones kept by id, background music, the zone layout
 * engine and a video-wall player. playItem shows one item at a time by alternating two player or
 * image slots with a 400 ms fade, and adjusts background music first. playZoneLayout and
 * playNativePlaylistZone start multi-zone content. forceTemplateReload and release tear that
 * content down. Much of the work is posted to the components' main-looper handlers, so it runs
 * after the calling method returns.
 */
package app.render

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import coil.load
import com.jaltevia.signage.DeviceSettings
import com.jaltevia.signage.H265Support
import com.jaltevia.signage.MainActivity
import com.jaltevia.signage.PlaylistItem
import com.jaltevia.signage.ZoneTimelineCallback
import com.jaltevia.signage.ZoneDispatcher
import app.download.AssetIndex
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONArray
import app.manifest.ManifestAsset

/**
 * Native render engine coordinating the media, web, music, native playlist
 * and zone layout components inside the container.
 */
class RenderEngine(
  val activity: MainActivity,
  private val container: FrameLayout,
  scope: CoroutineScope,
  assetIndex: AssetIndex,
) {
  /**
   * Cleared by forceTemplateReload and release; currentTemplateId reads and writes this same
   * property.
   */
  var currentTemplate: String? = null

  internal val mediaZone = ZoneMediaViews(activity, container)
  val webZone = TemplateBridge(activity, container, scope)
  val zoneHost = ZoneHost2(activity, container)
  /**
   * Keyed by zone id, in insertion order. playNativePlaylistZone refuses an id already present, so
   * a zone must be released and removed (forceTemplateReload or release) before the same id can
   * start again.
   */
  @JvmField val playlistZones = LinkedHashMap<String, NativePlaylistZone>()

  val musicZone = MusicZone(activity, scope)

  var sceneConfig: DeviceSettings? = null
  /**
   * The lambda reads zoneDefs when the layout engine calls it, not when it is built, so lookups
   * see whatever playZoneLayout stored last.
   */
  @JvmField val zoneLayout = ZoneRenderEngine(activity, container, { zoneDefs[it] }, assetIndex)
  /**
   * Assets by assetId. playZoneLayout replaces the whole map; forceTemplateReload and release
   * empty it.
   */
  private val zoneDefs = mutableMapOf<String, ManifestAsset>()
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Volatile so a write on one thread is seen on others; stopWallSync releases the player and
   * nulls both fields.
   */
  @Volatile @JvmField var wallSyncPlayer: ExoPlayer? = null
  @Volatile @JvmField var wallSurface: SurfaceView? = null
  /**
   * Parses a JSON array of asset objects. Entries that are not objects, or whose uri is missing or
   * blank, are skipped. duration is in seconds and becomes milliseconds, and volume is a percent
   * that becomes 0..1. For example {"uri":"a","duration":7.5,"volume":150} gives 7500 ms, volume
   * 1.0 and mimeType video/mp4.
   */
  fun playNativePlaylistZone(
    zoneId: String,
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    assetsJson: String,
  ) {
    // A second call for a running id leaves the existing zone untouched, including its assets and
    // bounds.
    if (playlistZones.containsKey(zoneId)) {
      Log.d("LuminaEngine", "NativePlaylistZone $zoneId already running — skipping")
      return
    }
    val assets = mutableListOf<PlaylistAsset>()
    // Any exception while parsing aborts the whole call, so nothing is registered, even if earlier
    // entries parsed.
    try {
      val arr = JSONArray(assetsJson)
      for (i in 0 until arr.length()) {
        val item = arr.optJSONObject(i) ?: continue
        // optString yields an empty string for a missing key, which takeIf turns into a skip.
        val uri = item.optString("uri").takeIf { it.isNotBlank() } ?: continue
        assets.add(
          PlaylistAsset(
            uri      = uri,
            mimeType = item.optString("mimeType", "video/mp4"),
            durationMs = (item.optDouble("duration", 15.0) * 1000).toLong(),
            volume   = (item.optDouble("volume", 100.0) / 100.0).toFloat().coerceIn(0f, 1f),
            localPath = item.optString("localPath").takeIf { it.isNotBlank() },
          ),
        )
      }
    } catch (e: Exception) {
      Log.e("LuminaEngine", "playNativePlaylistZone: failed to parse assets: ${e.message}")
      return
    }
    // All entries skipped means no zone is created or registered.
    if (assets.isEmpty()) {
      Log.w("LuminaEngine", "NativePlaylistZone $zoneId: no valid assets")
      return
    }
    // Each zone gets its own main-thread scope with a SupervisorJob, so one failing child
    // coroutine does not cancel its siblings. The scope is independent of the engine's constructor
    // scope.
    val zoneScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val zone = NativePlaylistZone(activity, container, zoneScope, zoneId, x, y, width, height, assets, musicZone)
    // Registered before starting, so a repeated call for this id is refused from here on.
    playlistZones[zoneId] = zone
    if (assets.isEmpty()) {
      Log.w("NativePlaylistZone", "Zone $zoneId: no items")
    } else {
      // The started flag and start time are set before the start task is posted. The task itself
      // runs later on the zone's handler.
      zone.started = true
      zone.startedAt = System.currentTimeMillis()
      zone.handler.post(ZoneTask(zone, ZoneTask.TASK_START))
      Log.i(
        "NativePlaylistZone",
        "NativePlaylistZone $zoneId started: ${assets.size} items at ($x,$y) ${width}x$height",
      )
    }
    Log.i("LuminaEngine", "NativePlaylistZone $zoneId started with ${assets.size} assets")
  }

  fun playZoneLayout(zones: List<ZoneDefinitionData>, assets: List<ManifestAsset>) {
    zoneDefs.clear()
    assets.forEach { zoneDefs[it.assetId] = it }

    // Finish events go to a ZoneTimelineCallback bound to this engine, and item changes go to the
    // web zone.
    zoneLayout.onZoneFinished = ZoneTimelineCallback(this, 1)
    zoneLayout.onZoneItemChanged = webZone

    // Single-item views and the web view are hidden but stay in the container, so playItem can
    // show them again.
    mediaZone.getPrimaryPlayerView().visibility = View.GONE
    mediaZone.getSecondaryPlayerView().visibility = View.GONE
    mediaZone.getPrimaryImageView().visibility = View.GONE
    mediaZone.getSecondaryImageView().visibility = View.GONE
    webZone.webView?.visibility = View.GONE

    // Only mark the layout attached when there is something to show
    if (zones.isNotEmpty()) {
      zoneLayout.attached = true
    }
    // The zone list is handed over in a posted task, so the log line below runs before the layout
    // is built.
    zoneLayout.handler.post(androidx.media3.common.p_2(zones, 25, zoneLayout))
    Log.i("LuminaEngine", "playZoneLayout: ${zones.size} zones activated")
  }

  fun playItem(item: PlaylistItem, onComplete: () -> Unit, onStarted: androidx.lifecycle.d1_2?) {
    // Adjust background music to the kind of content about to be shown
    val music = musicZone
    // Music changes only when it has slots: video or live posts one runnable, image posts another,
    // and any other type leaves music as it is.
    if (music.slots.isNotEmpty()) {
      when (item.type) {
        "video", "live" -> music.handler.post(MusicZoneRunnable(music, 1))
        "image" -> music.handler.post(MusicZoneRunnable(music, 2))
      }
    }

    val media = mediaZone
    // Both callbacks are replaced on every call, so the previous item's callbacks no longer fire.
    media.onComplete = onComplete
    media.onShown = androidx.room.f_2(this, onStarted)
    // Use the requested slot, otherwise alternate away from the active one
    val slot = media.nextSlot ?: if (media.activeSlot == PlayerSlot.A) PlayerSlot.B else PlayerSlot.A
    val isVideo = item.type == "video" || item.type == "live"
    media.nextSlot = null
    if (isVideo) {
      val player = if (slot == PlayerSlot.A) media.getPrimaryPlayer() else media.getSecondaryPlayer()
      val view = if (slot == PlayerSlot.A) media.getPrimaryPlayerView() else media.getSecondaryPlayerView()
      // When the chosen slot equals the active slot, previousView is the same view, and the
      // fade-out below is skipped.
      val previousView: View =
        if (media.activeSlot == PlayerSlot.A) media.getPrimaryPlayerView() else media.getSecondaryPlayerView()
      // The listener leaves the previously active player so its events cannot complete the new
      // item; a fresh listener is added below.
      media.playerListener?.let { listener ->
        (if (media.activeSlot == PlayerSlot.A) media.getPrimaryPlayer() else media.getSecondaryPlayer())
          .removeListener(listener)
      }
      val url = if (item.type != "video" && item.type != "live") {
        item.url
      } else {
        val videoCodec = item.videoCodec
        // Only items whose codec is h265 (any case) check decoder support; all others play
        // item.url.
        if (videoCodec != null && videoCodec.equals("h265", ignoreCase = true)) {
          // Detect HEVC decoder capabilities once and cache the result
          val support = c8.d_2.a_3 ?: run {
            // Before API 29 there is no isHardwareAccelerated, so a decoder counts as hardware
            // unless its lowercased name contains sw, google or ffmpeg. For example,
            // OMX.google.hevc.decoder counts as software.
            fun isHardwareDecoder(info: MediaCodecInfo): Boolean =
              if (Build.VERSION.SDK_INT >= 29) {
                info.isHardwareAccelerated
              } else {
                val name = info.name.lowercase(Locale.ROOT)
                !name.contains("sw") && !name.contains("google") && !name.contains("ffmpeg")
              }

            val detected = try {
              // Only decoders from the regular codec list that declare video/hevc, compared
              // ignoring case.
              val decoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { info ->
                !info.isEncoder && info.supportedTypes.any { it.equals("video/hevc", ignoreCase = true) }
              }
              if (decoders.isEmpty()) {
                H265Support(false, false, null, 0, 0)
              } else {
                // The first hardware decoder is preferred; otherwise the first matching decoder is
                // used.
                val decoder = decoders.firstOrNull { isHardwareDecoder(it) } ?: decoders.first()
                val capabilities = decoder.getCapabilitiesForType("video/hevc")?.videoCapabilities
                // If the capabilities are missing, the width and height bounds default to 3840 and
                // 2160.
                H265Support(
                  true,
                  isHardwareDecoder(decoder),
                  decoder.name,
                  capabilities?.supportedWidths?.upper ?: 3840,
                  capabilities?.supportedHeights?.upper ?: 2160,
                )
              }
            } catch (e: Exception) {
              Log.w("H265Compat", "Error querying H.265 support: ${e.message}")
              H265Support(false, false, null, 0, 0)
            }
            c8.d_2.a_3 = detected
            // Decoder details are logged only when HEVC is supported.
            val summary = StringBuilder()
            summary.append("H.265 support: ${detected.supported}")
            if (detected.supported) {
              summary.append(" | HW: ${detected.hardwareAccelerated}")
              summary.append(" | decoder: ${detected.decoderName}")
              summary.append(" | max: ${detected.maxWidth}x${detected.maxHeight}")
            }
            Log.i("H265Compat", summary.toString())
            detected
          }
          // Supported plays item.url. Unsupported prefers a non-blank originalUrl and otherwise
          // still tries item.url.
          if (support.supported) {
            Log.d("MediaZone", "Item ${item.mediaId}: H.265 supported — playing compressed")
            item.url
          } else {
            val originalUrl = item.originalUrl
            if (originalUrl != null && !originalUrl.isBlank()) {
              Log.i("MediaZone", "Item ${item.mediaId}: H.265 not supported — falling back to H.264 original")
              originalUrl
            } else {
              Log.w("MediaZone", "Item ${item.mediaId}: H.265 not supported and no fallback URL — attempting primary")
              item.url
            }
          }
        } else {
          item.url
        }
      }
      val uri = when {
        url.startsWith("/") -> Uri.fromFile(File(url))
        url.startsWith("file://") -> Uri.parse(url)
        else -> Uri.parse(url)
      }
      // The player gets a new media item only when the URI differs, so a player already playing or
      // ready with this item keeps its state.
      if (player.mediaItemCount == 0 || player.currentMediaItem?.localConfiguration?.uri != uri) {
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
      }
      // The same item stopped (by an image, or by an error) or played to its end starts over.
      if (player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED) {
        player.seekTo(0L)
        player.prepare()
      }
      // With repeat off, the item plays once and reaches its end instead of looping.
      player.repeatMode = Player.REPEAT_MODE_OFF
      player.playWhenReady = true
      // The new view starts transparent and fades in over 400 ms; the image views are hidden at
      // once.
      view.visibility = View.VISIBLE
      view.alpha = 0f
      media.getPrimaryImageView().visibility = View.GONE
      media.getSecondaryImageView().visibility = View.GONE
      view.animate().alpha(1f).setDuration(400L).start()
      // The old view fades out only when it is a different view, so reusing the same slot never
      // hides the item being shown.
      if (previousView !== view) {
        previousView.animate().alpha(0f).setDuration(400L)
          .withEndAction(androidx.media3.common.p_2(previousView, 21, media)).start()
      }
      // activeSlot changes only after the views are set up, so the next call alternates away from
      // this slot.
      media.activeSlot = slot
      val listener = SlotPlaybackListener(player, media)
      media.playerListener = listener
      player.addListener(listener)
      // onShown gets the item duration as a Long right after playback is requested, not when the
      // first frame appears.
      media.onShown?.invoke(item.duration.toLong())
      Log.d("MediaZone", "Showing video in slot $slot: $uri")
    } else {
      val view = if (slot == PlayerSlot.A) media.getPrimaryImageView() else media.getSecondaryImageView()
      val previousView: View =
        if (media.activeSlot == PlayerSlot.A) media.getPrimaryImageView() else media.getSecondaryImageView()
      // Stopping both players sends them to idle, so a later video with the same URI is prepared
      // again from position 0 by the video branch.
      media.getPrimaryPlayer().stop()
      media.getSecondaryPlayer().stop()
      media.getPrimaryPlayerView().visibility = View.GONE
      media.getSecondaryPlayerView().visibility = View.GONE
      val url = item.url
      // Coil's crossfade is off because the view's own alpha animation does the fade.
      view.load(url) {
        crossfade(false)
      }
      view.visibility = View.VISIBLE
      view.alpha = 0f
      view.animate().alpha(1f).setDuration(400L).start()
      if (previousView !== view) {
        previousView.animate().alpha(0f).setDuration(400L)
          .withEndAction(androidx.media3.common.p_2(previousView, 21, media)).start()
      }
      media.activeSlot = slot
      media.onShown?.invoke(item.duration.toLong())
      Log.d("MediaZone", "Showing image in slot $slot: ${item.url}")
    }
    // Runs for both branches, so a single item always hides the web view.
    webZone.webView?.visibility = View.GONE
  }

  /**
   * Only native playlist zones, the zone host and the layout are torn down. Media, music, web and
   * wall-sync state stay in place, unlike release.
   */
  fun forceTemplateReload() {
    // Stop all active zone playlist runners
    Log.i("LuminaEngine", "forceTemplateReload: releasing ${playlistZones.size} native zones + zone engine")
    playlistZones.values.forEach { it.release() }
    playlistZones.clear()

    // Clear zone host state
    zoneHost.handler.post(ZoneAction(zoneHost, ZoneAction.CMD_DESTROY))

    // Tear down zone layout overlay
    zoneLayout.attached = false
    // An empty zone list through the same posted task as playZoneLayout clears the layout;
    // zoneDefs is emptied at once, before that task runs.
    zoneLayout.handler.post(androidx.media3.common.p_2(emptyList<Any>(), 25, zoneLayout))
    zoneDefs.clear()
    currentTemplate = null
  }

  // ── Video Wall sync ────────────────────────────────────────────────────────

  fun stopWallSync() {
    // The player is released and the fields are nulled at once. Removing the surface from its
    // parent is posted to the main thread, because that must happen there.
    wallSyncPlayer?.release()
    wallSyncPlayer = null
    wallSurface?.let { sv ->
      Handler(Looper.getMainLooper()).post { (sv.parent as? ViewGroup)?.removeView(sv) }
    }
    wallSurface = null
    Log.i("LuminaEngine", "Wall sync player stopped — normal zones resumed")
  }

  // ── Release ───────────────────────────────────────────────────────────────

  fun release() {
    // Stop the wall sync player.
    stopWallSync()

    // ── WebZone — cancel the pending task, destroy WebView ──────────────────
    val wz = webZone
    // The pending reload task is removed first, so it cannot run against the web view destroyed
    // below.
    wz.reloadTask?.let { wz.handler.removeCallbacks(it) }
    wz.reloadTask = null
    val webView = wz.webView
    if (webView != null) {
      // The page stops, blanks and pauses, and the view is removed from its parent before destroy.
      // The web zone's callbacks and attached flag are reset only when a view existed.
      webView.stopLoading()
      webView.loadUrl("about:blank")
      webView.clearHistory()
      webView.onPause()
      (webView.parent as? ViewGroup)?.removeView(webView)
      webView.destroy()
      wz.webView = null
      wz.onZoneFinished = null
      wz.onZoneItemChanged = null
      wz.attached = false
      Log.i("WebZone", "WebZone destroyed — view removed from container")
    }

    // ── ZoneHost ─────────────────────────────────────────────────────────────
    zoneHost.handler.post(ZoneAction(zoneHost, ZoneAction.CMD_DESTROY))

    // ── NativePlaylistZones ───────────────────────────────────────────────────
    playlistZones.values.forEach { it.release() }
    // Each zone releases itself before the map is emptied.
    playlistZones.clear()

    // ── Zone layout ──────────────────────────────────────────────────────────
    zoneLayout.attached = false
    zoneLayout.handler.post(androidx.media3.common.p_2(emptyList<Any>(), 25, zoneLayout))
    zoneDefs.clear()

    // ── MediaZone — release both players, remove all 4 views from container ──
    mediaZone.getPrimaryPlayer().release()
    // The four views are removed from whatever parent holds them, not only from the container.
    mediaZone.getSecondaryPlayer().release()
    listOf<View>(
      mediaZone.getPrimaryPlayerView(),
      mediaZone.getSecondaryPlayerView(),
      mediaZone.getPrimaryImageView(),
      mediaZone.getSecondaryImageView(),
    ).forEach { view ->
      (view.parent as? ViewGroup)?.removeView(view)
    }
    Log.i("MediaZone", "MediaZone released")

    // ── MusicZone ─────────────────────────────────────────────────────────────
    val music = musicZone
    val audioManager = music.audioManager
    // The released and inactive flags are set before playback stops and pending tasks are
    // cancelled.
    music.isReleased = true
    music.isActive = false
    music.stopPlayback()
    music.cancelPendingTasks()
    music.pendingTask?.let { music.handler.removeCallbacks(it) }
    music.pendingTask = null
    // Playback callbacks can be unregistered only from API 26, matching when the AudioManager
    // method exists.
    if (Build.VERSION.SDK_INT >= 26) {
      music.playbackMonitor?.let { audioManager.unregisterAudioPlaybackCallback(it) }
    }
    // Audio focus is given up with the music zone's focus listener, and the local flag is reset to
    // match.
    audioManager.abandonAudioFocus(music.focusListener)
    music.hasAudioFocus = false
    // The player is released and nulled, so nothing keeps the released instance.
    music.player?.release()
    music.player = null
    Log.i("MusicZone", "MusicZone released")

    currentTemplate = null
    Log.i("LuminaEngine", "LuminaRenderEngine released — all views removed from container")
  }

  /**
   * The players get a value clamped to 0..1, so 1.5 gives 1.0. The web zone gets the unclamped
   * value times 100, truncated: 0.456 gives 45.
   */
  fun setVolume(volume: Float) {
    val v = volume.coerceIn(0f, 1f)
    mediaZone.getPrimaryPlayer().volume = v
    mediaZone.getSecondaryPlayer().volume = v
    webZone.setVolume((volume * 100).toInt())
  }

  // ── The names other parts use ─────────────────────────────────────────────

  var currentTemplateId: String? by this::currentTemplate
  /**
   * Aliases under other names for the same zone layout engine.
   */
  val layout: ZoneRenderEngine get() = zoneLayout
  /** The overlay WebViews that templates place over themselves. */
  val overlay: ZoneDispatcher get() = ZoneDispatcher
  /** The native zones a template change tears down. */
  val videoZones: LinkedHashMap<String, NativePlaylistZone> get() = playlistZones
  /**
   * A single instance that reads the current activeSlot on each call.
   */
  val views = SingleItemViews()

  /**
   * The single-item views that a template hides: the active slot's image and player views, and
   * the idle slot's (the engine has no separate zone container or fallback view).
   */
  inner class SingleItemViews {
    // True when slot A is active; with B active, each getter returns the opposite slot's views.
    private val active get() = mediaZone.activeSlot == PlayerSlot.A
    fun imageView(): View = if (active) mediaZone.primaryImageView else mediaZone.secondaryImageView
    fun playerView(): View = if (active) mediaZone.primaryPlayerView else mediaZone.secondaryPlayerView
    fun zoneContainer(): View = if (active) mediaZone.secondaryPlayerView else mediaZone.primaryPlayerView
    fun fallbackView(): View = if (active) mediaZone.secondaryImageView else mediaZone.primaryImageView
  }

  /**
   * Alias that delegates to setVolume.
   */
  fun setVolume2(volume: Float) = setVolume(volume)

  /**
   * Alias that delegates to release.
   */
  fun release2() = release()

  /** Lays the zones of the current layout out again (after the screen's orientation changed). */
  fun rebuildZones() {
    // The layout engine's current extras go back through the same posted task that playZoneLayout
    // uses.
    zoneLayout.handler.post(androidx.media3.common.p_2(zoneLayout.extras, 25, zoneLayout))
  }

  /** Puts the video-wall surface over the container. */
  fun attachWallSurface(sv: SurfaceView) {
    (sv.parent as? ViewGroup)?.removeView(sv)
    // The surface is detached from any old parent first, because addView rejects a view that has
    // one. Added last, it draws above the container's other children.
    container.addView(sv)
  }

  /** The web zone, which takes the volume command's percent. */
  val audioBridge: TemplateBridge get() = webZone
}
