package com.jaltevia.signage

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import app.download.AssetIndex
import app.download.AssetManager
import app.download.applyPublish
import heartbeat.HeartbeatManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import app.manifest.EmergencyConfig
import status.EngineStatus
import zone.ZoneLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.manifest.DeviceManifest
import app.manifest.ManifestStore
import app.render.MusicSlot
import app.render.ScreenMetrics
import app.render.TimelineExecutor
import app.render.RenderEngine
import status.DeviceStatus
import status.StatusLight
import app.support.TaggedHolder
import java.util.concurrent.ConcurrentHashMap

/**
 * PlaybackEngineV2 — v2 manifest-compliant playback engine.
 *
 * Polls the v2 manifest, applies it to the current session and drives the
 * ZoneRenderEngine / TimelineExecutor that render it.
 */
class PlaybackEngine(
    private val appContext: Context,
    private val manifestStore: ManifestStore,
    private val publishSwitcher: AssetManager,
    private val heartbeatManager: HeartbeatManager,
    private val credentials: CredentialsRepository,
    val deviceStateStore: DeviceSettings,
    val assetIndex: AssetIndex,
) : ItemDone {
    // ── V2 Core state ────────────────────────────────────────────────────────
    private val timeline = TimelineExecutor()
    /** Active ZoneRenderEngine — non-null when manifest.zones[] was most recent delivery. */
    @JvmField var activeEngine: RenderEngine? = null

    var activeSession: TaggedHolder? = null

    /** The main container FrameLayout. */
    lateinit var container: FrameLayout

    // ── Overlay & manifest dispatch ──────────────────────────────────────────
    var overlay: MainActivityDispatch? = null

    // ── Manifest polling ─────────────────────────────────────────────────────
    lateinit var deviceId: String
    var pollJob: Job? = null

    /**
     * Work launched here starts on the main thread unless a dispatcher is given; SupervisorJob
     * keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Lock: prevents concurrent receive() calls (manifest poll, refresh()).
    private val receiveLock = Mutex()


    // ── Per-session ZoneRenderEngine map ─────────────────────────────────────
    private val perSessionEngines = ConcurrentHashMap<Long, RenderEngine>()

    /**
     * Only this class sets it; stop2 compares caller tokens against it, and token 0 is reserved
     * for full teardown.
     */
    var activeToken: Long = 0L
        private set

    // ── Live config state (PR-004) ───────────────────────────────────────────
    private var pendingRebuild: Runnable? = null
    /**
     * Debounce window for rotation-triggered zone rebuilds.
     */
    private val rebuildDelayMs = 750L

    // ── Playback state ───────────────────────────────────────────────────────
    private var contentHash: String = ""
    var currentManifest: DeviceManifest? = null
    private var manifestVersion: Int = 0
    /**
     * Gates orientation-flip rebuilds in refreshDeviceConfig.
     */
    var zonesActive: Boolean = false
    private val mainHandler = Handler(Looper.getMainLooper())

    // ── Poll intervals ───────────────────────────────────────────────────────
    private val fallbackPollMs = 30_000L
    val idlePollMs = 60_000L
    private val emergencyPollMs = 10_000L

    /**
     * Emergency states poll every 10 s, idle every 60 s, everything else every 30 s.
     */
    private fun pollIntervalMs(): Long {
        return when (StatusLight.state.value) {
            DeviceStatus.EMERGENCY,
            DeviceStatus.EMERGENCY_ACTIVE -> emergencyPollMs
            DeviceStatus.IDLE -> idlePollMs
            else -> fallbackPollMs
        }
    }

    // ── Safe display dimensions ──────────────────────────────────────────────
    /**
     * Returns the correct display dimensions for zone pixel math as (width, height, source).
     * Priority: container.layout > WindowMetrics > display.getSize > hardcoded fallback.
     */
    fun getSafeRenderBounds(): Triple<Int, Int, String> {
        val isForcedLandscape = deviceStateStore.getOrientationLock() == "landscape"
        val isForcedPortrait = deviceStateStore.getOrientationLock() == "portrait"

        // If container has not been assigned yet, reading it throws, and the catch below returns
        // the hardcoded size, so early callers still get usable bounds.
        try {
            // Priority 1: container.width/height (actual layout after rotation)
            val cw = container.width
            val ch = container.height
            if (isRenderBoundsValid(cw, ch, isForcedLandscape, isForcedPortrait)) {
                return Triple(cw, ch, "container_layout")
            }
            // Only positive but rejected sizes are logged; 0×0 means the container is not laid out
            // yet and quietly falls through.
            if (cw > 0 && ch > 0) {
                Log.w("PlaybackEngineV2", "getSafeRenderBounds: container_layout=${cw}x${ch} rejected — contradicts orientation lock=${deviceStateStore.getOrientationLock()}")
            }

            // On API 30+ only WindowMetrics is tried; display.getSize is reached only below API
            // 30.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Priority 2: WindowMetrics (API 30+)
                val wm = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val bounds = wm.currentWindowMetrics.bounds
                val w = bounds.width()
                val h = bounds.height()
                if (isRenderBoundsValid(w, h, isForcedLandscape, isForcedPortrait)) {
                    return Triple(w, h, "window_metrics")
                }
                if (w > 0 && h > 0) Log.w("PlaybackEngineV2", "getSafeRenderBounds: window_metrics=${w}x${h} rejected")
            } else {
                // Priority 3: legacy display.getSize()
                val wm = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                @Suppress("DEPRECATION")
                val display = wm.defaultDisplay
                val size = Point()
                @Suppress("DEPRECATION")
                display.getSize(size)
                if (isRenderBoundsValid(size.x, size.y, isForcedLandscape, isForcedPortrait)) {
                    return Triple(size.x, size.y, "display_getsize")
                }
                if (size.x > 0 && size.y > 0) Log.w("PlaybackEngineV2", "getSafeRenderBounds: display_getsize=${size.x}x${size.y} rejected")
            }

            // Absolute fallback: hardcoded (last resort)
            return if (isForcedPortrait) {
                Triple(1080, 1920, "hardcoded_portrait")
            } else {
                Triple(1920, 1080, "hardcoded_landscape")
            }
        } catch (e: Exception) {
            Log.w("PlaybackEngineV2", "getSafeRenderBounds failed: ${e.message}")
            return if (isForcedPortrait) {
                Triple(1080, 1920, "hardcoded_portrait")
            } else {
                Triple(1920, 1080, "hardcoded_landscape")
            }
        }
    }

    companion object {

        /** Full teardown: stops the engine regardless of any session token. */
        fun stopUnscoped(engine: PlaybackEngine) {
            // Token 0 makes stop2 skip the ownership check and release every engine.
            engine.stop2(0L)
        }

        private suspend fun pollManifest(
            engine: PlaybackEngine,
            baseUrl: String,
            deviceId: String
        ): Long {
            // A blank-after-trim key still passes here; only a null key skips the fetch, and then
            // the next poll is 60 s away.
            val key = engine.credentials.getDeviceKey()?.trim() ?: run {
                Log.w("PlaybackEngineV2", "No device key — skipping poll")
                return engine.idlePollMs
            }
            val manifest = withContext(Dispatchers.IO) {
                // Sends the last applied version and hash, which are 0 and "" before the first
                // manifest.
                fetchManifestV2(baseUrl, deviceId, key, engine.manifestVersion, engine.currentManifest?.hash ?: "")
            } ?: return engine.pollIntervalMs()
            // Before any manifest is applied, currentManifest is null, so any fetched hash counts
            // as new.
            val isNew = manifest.hash != engine.currentManifest?.hash

            // An unchanged manifest always waits fallbackPollMs (30 s), even during an emergency
            // or idle status.
            if (!isNew) {
                Log.d("PlaybackEngineV2", "Manifest unchanged (hash=${manifest.hash}) — skipping receive()")
                return engine.fallbackPollMs
            }

            Log.i("PlaybackEngineV2", "New V2 manifest: v=${manifest.manifestVersion} publishId=${manifest.publishId}")

            val emergency = manifest.emergency
            if (emergency != null) {
                // Matching ids skip the resync, so repeated polls showing the same emergency do
                // not restart it.
                val alreadyHandled = EmergencyManager.activeEmergency?.id == emergency.id
                if (!alreadyHandled) {
                    Log.i("PlaybackEngineV2", "Manifest reports active emergency #${emergency.id} — syncing")
                    // This runs on an IO thread, so EmergencyManager calls are posted to the main
                    // looper.
                    engine.mainHandler.post { EmergencyManager.sync(emergency.toOverride()) }
                }
            } else if (EmergencyManager.activeEmergency != null) {
                Log.i("PlaybackEngineV2", "Manifest reports no active emergency — clearing stale local state")
                engine.mainHandler.post { EmergencyManager.clear() }
            }

            // Guard: skip receive() when a publish switch is already in progress.
            if (engine.receiveLock.isLocked) {
                Log.d("PlaybackEngineV2", "receive() already in progress — skipping duplicate manifest delivery")
                return engine.pollIntervalMs()
            }

            val rawJson = toJson(manifest)

            engine.receiveLock.withLock {
                engine.publishSwitcher.applyPublish(manifest, rawJson)
            }
            return engine.fallbackPollMs
        }

        /**
         * Validation for candidate render bounds.
         *
         * A candidate [width]×[height] tuple is accepted only when:
         *  - both dimensions are strictly positive
         *  - it does not contradict a forced orientation lock:
         *      · forced-landscape requires width ≥ height
         *      · forced-portrait  requires height ≥ width
         */
        fun isRenderBoundsValid(
            width: Int,
            height: Int,
            isForcedLandscape: Boolean,
            isForcedPortrait: Boolean
        ): Boolean {
            // Square bounds pass under either lock, for example 1080×1080. With a landscape lock,
            // 1920×1080 passes and 1080×1920 fails; with a portrait lock it is the other way
            // round. Zero or negative sizes always fail.
            if (width > 0 && height > 0) {
                if (isForcedLandscape && height > width) {
                    return false
                }
                return !isForcedPortrait || width <= height
            }
            return false
        }

        fun toJson(c_: DeviceManifest): String {
            val root = org.json.JSONObject().apply {
                put("manifestVersion", c_.manifestVersion)
                put("publishId", c_.publishId)
                put("deviceId", c_.deviceId)
                put("generatedAt", c_.generatedAt)
                put("validFrom", c_.validFrom)
                put("hash", c_.hash)
                put("windows", org.json.JSONArray().apply { c_.windows.forEach { w ->
                    put(org.json.JSONObject().apply {
                        put("id", w.id)
                        put("start", w.start)
                        put("end", w.end)
                        put("loop", w.loop)
                        put("items", org.json.JSONArray().apply { w.items.forEach { item ->
                            put(org.json.JSONObject().apply {
                                put("id", item.id)
                                put("assetId", item.assetId)
                                put("type", item.type.value)
                                put("durationSec", item.durationSec)
                                put("transition", item.transition.value)
                                put("volume", item.volume)
                            })
                        }})
                        put("zones", org.json.JSONArray().apply { w.zones.forEach { z ->
                            put(org.json.JSONObject().apply {
                                put("id", z.id)
                                put("type", z.type.value)
                                put("readiness", z.readiness)
                                put("x", z.x)
                                put("y", z.y)
                                put("w", z.w)
                                put("h", z.h)
                                put("z", z.z)
                                put("durationSec", z.durationSec)
                                put("volume", z.volume)
                                put("transition", z.transition)
                                z.assetId?.let { put("assetId", it) }
                                z.feedUrl?.let { put("feedUrl", it) }
                                z.dataUrl?.let { put("dataUrl", it) }
                                if (z.assetIds.isNotEmpty()) {
                                    put("assetIds", org.json.JSONArray().apply {
                                        z.assetIds.forEach { id -> put(id) }
                                    })
                                }
                                // The filter drops entries whose value is null, so such keys are
                                // left out of "config" instead of being written as JSON null.
                                if (z.config.isNotEmpty()) {
                                    val configMap: Map<String, Any?> = z.config
                                        .mapValues { (_, v) -> v ?: null }
                                        .filterValues { it != null }
                                    val jsonObj = org.json.JSONObject(configMap)
                                    put("config", jsonObj)
                                }
                            })
                        }})
                    })
                }})
                put("assets", org.json.JSONArray().apply { c_.assets.forEach { asset ->
                    put(org.json.JSONObject().apply {
                        put("assetId", asset.assetId)
                        put("uri", asset.uri)
                        // A missing mimeType is written as an empty string, never omitted.
                        put("mimeType", asset.mimeType ?: "")
                        asset.checksumSha256?.let { put("checksumSha256", it) }
                        asset.sizeBytes?.let { put("sizeBytes", it) }
                    })
                }})
                // Always include an emergency field: JSON null if absent, object if present.
                c_.emergency?.let { em ->
                    put("emergency", org.json.JSONObject().apply {
                        put("id", em.id)
                        put("title", em.title)
                        put("message", em.message)
                        put("priority", em.priority)
                        put("bgColor", em.bgColor)
                        put("textColor", em.textColor)
                        put("enableSiren", em.enableSiren)
                        em.activatedAt?.let { put("activatedAt", it) }
                    })
                } ?: put("emergency", org.json.JSONObject.NULL)
                // Always include a fallback field: null if absent, object if present.
                c_.fallback?.let { fb ->
                    put("fallback", org.json.JSONObject().apply {
                        put("assetId", fb.assetId)
                        put("uri", fb.uri)
                        put("mimeType", fb.mimeType)
                    })
                } ?: put("fallback", org.json.JSONObject.NULL)
            }
            return root.toString()
        }
    }

    /**
     * Apply a new manifest to the current session.
     *
     * Hash guard: skip if manifest hash identical to active and the engine still has its template.
     */
    fun applyManifest(manifest: DeviceManifest) {
        val newHash = manifest.hash
        val windows = manifest.windows
        val v2 = manifest.manifestVersion

        // When the hash matches and the engine still holds its template, this returns before
        // anything else runs: no status update, power schedule, audio slots, fallback, emergency
        // or timeline.
        if (newHash == contentHash) {
            // Hash unchanged — but if the engine's template was lost (e.g. after app restart),
            // we must still force a reload.
            if (activeEngine?.currentTemplate != null) {
                Log.d("PlaybackEngineV2", "Already active (hash=$newHash) — skipping")
                return
            }
            Log.i("PlaybackEngineV2", "Hash unchanged but engine is fresh after restart — forcing reload (hash=${newHash.take(8)})")
            // Runs only when activeEngine exists; the hash check below does not fire again,
            // because the hashes are equal.
            activeEngine?.forceTemplateReload()
        }
        // Content actually changed (different hash) — reload the engine's template.
        if (contentHash.isNotEmpty() && newHash != contentHash) {
            Log.i("PlaybackEngineV2", "Content changed: ${contentHash.take(8)} → ${newHash.take(8)}")
            activeEngine?.forceTemplateReload()
        }
        contentHash = newHash
        currentManifest = manifest
        manifestVersion = v2
        // Sync the HeartbeatManager snapshot with the applied manifest.
        heartbeatManager.manifest = manifest

        // Playing state: content is active.
        StatusLight.update(DeviceStatus.PLAYING, "content active")

        // Apply device-level power schedule from manifest if present.
        manifest.powerSchedule?.let { ps ->
            try {
                val sched = Schedule(
                    onTime = ps.onTime,
                    offTime = ps.offTime,
                    activeDays = ps.activeDays,
                    timezone = ps.timezone,
                    enabled = ps.enabled
                )
                PowerScheduleManager.applyPowerSchedule(appContext, sched)
            } catch (e: Exception) {
                Log.w("PlaybackEngineV2", "Power schedule: ${e.message}")
            }
        }

        // Hand background audio slots to the music zone.
        manifest.bgAudio?.let { bgAudio ->
            if (bgAudio.slots.isNotEmpty()) {
                // The music zone is the session's: on a first manifest it is created here.
                mainHandler.post { session() }
                val storeSlots = bgAudio.slots.map { slot ->
                    MusicSlot(
                        trackUrl    = slot.trackUrl,
                        trackName   = slot.trackName,
                        trackSize   = slot.trackSize,
                        startTime   = slot.startTime,
                        endTime     = slot.endTime,
                        activeDays  = slot.activeDays.mapNotNull { it.toIntOrNull() }
                    )
                }
                // Posted so that the music zone is updated on the main thread.
                mainHandler.post { activeEngine?.musicZone?.updateSlots(storeSlots) }
            }
        }

        // Persist fallback asset URL and type.
        manifest.fallback?.let { fb ->
            deviceStateStore.prefs.edit().putString(deviceStateStore.fallbackAssetUrlKey, fb.uri).apply()
            deviceStateStore.prefs.edit().putString(deviceStateStore.fallbackAssetTypeKey, fb.mimeType).apply()
        }

        // An active emergency returns here, after contentHash and currentManifest are already
        // updated but before the overlay, zone engine and timeline are touched.
        val emergency = manifest.emergency
        if (emergency != null) {
            mainHandler.post { EmergencyManager.activate(emergency.toOverride()) }
            return
        }

        mainHandler.post { overlay?.onManifestApplied(manifest) }

        // Check for V3 zones in window-based items
        val v3 = windows.firstOrNull { wspec -> wspec.zones.isNotEmpty() }
        if (v3 != null) {
            Log.i("PlaybackEngineV2", "PR-004 V3: zones[] found in window '${v3.id}' (${v3.zones.size} zones) — activating ZoneRenderEngine")
            zonesActive = true
            // activeEngine is assigned on the main thread when this runs, not when applyManifest
            // returns, while zonesActive is set at once on the calling thread.
            mainHandler.post {
                val engine = session()
                ListenerNotifier(this, v3, manifest, 0).run()
                activeEngine = engine
            }
            // This is reported before the posted engine start has run.
            heartbeatManager.setPlaybackState(manifest.publishId, v3.id, "native_zones")
        } else {
            zonesActive = false
        }

        Log.i("PlaybackEngineV2", "Starting timeline: v=$v2 windows=${windows.size}")
        mainHandler.post { session(); TimelineTask(this, manifest, 2).run() }
    }

    // ── Timeline lifecycle ───────────────────────────────────────────────────

    fun pause() {
        val engine = activeEngine
        if (engine != null) {
            val web = engine.webZone
            (web.webView as WebView?)?.onPause()
            (web.webView as WebView?)?.pauseTimers()
            val host = engine.zoneHost
            // Each zone pauses on its own handler, so these calls return before the zones have
            // actually paused.
            host.handler.post { host.pauseAll() } // Pause tickers
            engine.playlistZones.values.forEach { zone -> zone.handler.post { zone.pause() } }

            engine.zoneLayout.zones.values.forEach { it.onDetach() }
            val music = engine.musicZone
            music.handler.post { music.pause() }
            Log.d("LuminaEngine", "Engine paused")
        }
    }

    /**
     * Resume playback after pause().
     * Does NOT re-apply the manifest; the zones continue from their current state.
     */
    fun resume() {
        val engine = activeEngine
        if (engine != null) {
            val web = engine.webZone
            (web.webView as WebView?)?.resumeTimers()
            (web.webView as WebView?)?.onResume()
            web.handler.postDelayed({ web.redraw() }, 300L)
            val host = engine.zoneHost
            host.handler.post { host.resumeAll() } // Resume tickers
            engine.playlistZones.values.forEach { zone -> zone.handler.post { zone.resume() } }

            engine.zoneLayout.zones.values.forEach { it.onResume() }
            // Re-assert muted state on both players.
            val sc = engine.sceneConfig
            // With no sceneConfig, both players are set to full volume.
            val muted = sc?.isMuted ?: false
            engine.mediaZone.getPrimaryPlayer().setVolume(if (muted) 0f else 1f)
            engine.mediaZone.getSecondaryPlayer().setVolume(if (muted) 0f else 1f)
            val music = engine.musicZone
            music.handler.post { music.resume() }
            Log.d("LuminaEngine", "Engine resumed (forceReload=false)")
        }
        if (pollingPaused) { pollingPaused = false; refresh2() }
    }

    fun refresh2() {
        // Before deviceId is set there is nothing to poll, and startPolling would throw on the
        // lateinit read.
        if (!::deviceId.isInitialized) return
        Log.i("PlaybackEngineV2", "refresh() — triggering immediate V2 manifest poll")
        // Do not restart polling while a receive() is in progress.
        if (receiveLock.isLocked) {
            Log.d("PlaybackEngineV2", "refresh() ignored — receive() already in progress")
            return
        }
        // Restart the poll loop; its first iteration fetches the newest manifest.
        pollJob?.cancel()
        startPolling()
    }

    fun playAsset(assetId: String, type: String, uri: String) {
        val item = PlaylistItem(-1, -1, -1, -1, 0, uri, type.lowercase(), assetId, 30, 100)
        val command = Runnable { timeline.playItem(item) }
        mainHandler.post(command)
    }

    fun refreshDeviceConfig() {
        try {
            val prefs = deviceStateStore
            val prevW = ScreenMetrics.getWidth()
            val prevH = ScreenMetrics.getHeight()
            // Always derive dimensions from getSafeRenderBounds().
            val bounds = getSafeRenderBounds()
            val newW = bounds.first
            val newH = bounds.second
            val source = bounds.third
            // Canvas size defaults to 1920×1080 when no value is stored.
            ScreenMetrics.update(newW, newH, prefs.prefs.getInt(prefs.canvasWidthKey, 1920), prefs.prefs.getInt(prefs.canvasHeightKey, 1080), source)
            // Width in 1..height counts as portrait, so 1080×1920 and squares are portrait and
            // 1920×1080 is not; zero width is never portrait.
            val prevIsPortrait = prevW in 1..prevH
            val newIsPortrait = newW in 1..newH

            // prevW or prevH of 0 means no earlier metrics, so the first measurement never
            // triggers a rebuild. Rebuilds happen only while zones are active.
            if (prevW > 0 && prevH > 0 && prevIsPortrait != newIsPortrait && zonesActive) {
                Log.w("PlaybackEngineV2", "refreshDeviceConfig: orientation flipped (${prevW}x$prevH → ${newW}x$newH, source=$source) — scheduling zone rebuild")
                // Debounced zone rebuild — survives rapid rotations
                pendingRebuild?.let { mainHandler.removeCallbacks(it) }
                val rebuild = Runnable { activeEngine?.rebuildZones() }
                pendingRebuild = rebuild
                mainHandler.postDelayed(rebuild, rebuildDelayMs)
            }
        } catch (e: Exception) {
            Log.w("PlaybackEngineV2", "refreshDeviceConfig failed: ${e.message}")
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun startPolling() {
        // deviceId is read once here, so the loop keeps this id until it is restarted.
        val id = deviceId
        pollJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // Cancelling pollJob ends the loop during its delay; the returned value sets the
                // wait before the next poll.
                val pollInterval = pollManifest(this@PlaybackEngine, Constants.BASE_URL, id)
                delay(pollInterval)
            }
        }
    }

    /**
     * Tear down the current rendering engines and declare the session Idle.
     *
     * When [token] is non-zero, the ZoneRenderEngine bound to that token is released,
     * and the singleton [activeEngine] is only torn down when [token] still matches
     * [activeToken].
     *
     * Pass [token] = 0 for full teardown.
     */
    fun stop2(token: Long = 0L) {
        // Release the per-token engine, even when this is not the current session.
        if (token != 0L) {
            // The per-token engine is released whether or not this token still owns the singleton.
            val sessionEngine = perSessionEngines.remove(token)
            if (sessionEngine != null) {
                try {
                    sessionEngine.release2()
                    Log.i("PlaybackEngineV2", "stop() — released per-session engine for token $token")
                } catch (e: Exception) {
                    Log.w("PlaybackEngineV2", "stop() — per-session engine release failed: ${e.message}")
                }
            }
        }

        // A newer session owns the singleton engine: skip the singleton teardown.
        if (token != 0L && token != activeToken) {
            Log.w("PlaybackEngineV2", "stop() — caller token $token superseded by session $activeToken; released its engine, skipping singleton teardown")
            return
        }

        pollJob?.cancel()
        pollJob = null
        timeline.stop()
        heartbeatManager.heartbeatJob?.cancel()
        heartbeatManager.heartbeatJob = null
        Log.i("HeartbeatManager", "HeartbeatManager stopped")
        // Cancel any pending rebuild so it cannot fire on a dead engine
        pendingRebuild?.let { mainHandler.removeCallbacks(it) }
        pendingRebuild = null

        // Full teardown (token == 0): stop ALL per-session engines and the singleton.
        if (token == 0L) {
            activeEngine?.release2()
            for (entry in perSessionEngines.values) {
                // runCatching lets the remaining engines be released when one release fails.
                runCatching { entry.release2() }
            }
            perSessionEngines.clear()
        }
        activeEngine = null
        activeSession = null

        // Only the scope's work is cancelled, not the scope, so startPolling after stop2 starts a
        // new poll loop.
        scope.coroutineContext.cancelChildren()
        // Clearing the hash keeps the next applyManifest from taking the unchanged-hash skip.
        contentHash = ""
        // The last activated publish too, or the publish guard would skip applying it again.
        publishSwitcher.baseUrl = ""
        currentManifest = null

        Log.i("PlaybackEngineV2", "PlaybackEngineV2 stopped")
    }

    // ── Session, and the names other parts use ───────────────────────────────

    init {
        // Each timeline item goes to the renderer router; a publish that is activated is applied.
        timeline.onItemChange = { item, manifest ->
            // A late end or error of the previous video no longer ends the new item.
            activeEngine?.mediaZone?.onComplete = null
            CommandCallback(1, this).invoke(item, manifest)
        }
        timeline.onPlayItem = { item -> activeEngine?.playItem(item, { timeline.advance() }, null) }
        // A window that ended without loop, or no active window: idle, with the manifest's fallback asset shown;
        // not while a zone layout plays (its window has no items).
        timeline.onComplete = end@{
            if (zonesActive) return@end
            StatusLight.update(DeviceStatus.IDLE, "no active window")
            val url = deviceStateStore.prefs.getString(deviceStateStore.fallbackAssetUrlKey, null)
            val type = deviceStateStore.prefs.getString(deviceStateStore.fallbackAssetTypeKey, null)?.substringBefore('/') ?: "image"
            if (url != null) activeEngine?.playItem(PlaylistItem(-1, -1, -1, -1, 0, url, type, "fallback", 0, 100), {}, null)
        }
        publishSwitcher.onActivated = PlaybackCallback(this, 3)
        publishSwitcher.onProgress = PlaybackCallback(this, 0)
        // Each heartbeat answer applies the orientation lock, canvas size and log settings.
        heartbeatManager.heartbeatCallback = PlaybackCallback(this, 2)
    }

    /** Session counter; each render session gets the next token. */
    private var tokenCounter = 0L

    /**
     * The render session in [container]: created on the main thread on first use (and again after
     * stop2), with its token, and wired to the web zone's JS bridge.
     */
    fun session(): RenderEngine {
        activeEngine?.let { return it }
        val engine = RenderEngine(container.context as MainActivity, container, scope, assetIndex)
        engine.sceneConfig = deviceStateStore
        engine.webZone.settings = deviceStateStore
        TemplateBridgeController.settings = deviceStateStore
        TemplateBridgeController.credentials = credentials
        TemplateBridgeController.container = container
        TemplateBridgeController.appContext = appContext
        TemplateBridgeController.playlistCallback = ZoneTimelineCallback(engine, 1)
        TemplateBridgeController.transcodedCallback = ZoneTimelineCallback(engine, 0)
        // The page's video with sound ducks the music as a playlist zone's does; bridge calls come on another thread.
        TemplateBridgeController.onVideoPlayingCallback = { engine.musicZone.handler.post { engine.musicZone.duck() } }
        TemplateBridgeController.onVideoPausedCallback = { engine.musicZone.handler.post { engine.musicZone.unduck() } }
        activeToken = ++tokenCounter
        perSessionEngines[activeToken] = engine
        activeSession = TaggedHolder(engine, 0)
        activeEngine = engine
        return engine
    }

    /**
     * A new screen's root (restart_app, recreate() or a configuration change builds a new
     * MainActivity): the session drawn in the old root is released and the active manifest is
     * rendered again in the new one.
     */
    fun attach(root: FrameLayout) {
        val old = activeEngine?.takeIf { container !== root }
        container = root
        if (old == null) return
        perSessionEngines.remove(activeToken)
        activeEngine = null
        activeSession = null
        old.release2()
        currentManifest?.let { applyManifest(it) }
    }

    val handler: Handler get() = mainHandler
    val releaser: TimelineExecutor get() = timeline
    val heartbeatHelper: HeartbeatManager get() = heartbeatManager
    var pendingOrientationRebuild: Runnable?
        get() = pendingRebuild
        set(v) { pendingRebuild = v }

    /** Network state for health reports; set offline when the network is lost. */
    @JvmField val status = EngineStatus()
    /** Applies an orientation lock on the Activity. */
    @JvmField var orientationCallback: MainActivityDispatch? = null
    @JvmField var zoneLifecycle: ZoneLifecycle? = null

    /** The item shown finished before its time (c_2 kind 8): the timeline moves on now. */
    override fun itemDone() {
        timeline.cancelScheduledAdvance()
        if (timeline.playing) timeline.advance()
    }

    fun refresh() = refresh2()

    /** After the canvas size or orientation lock changed: the screen metrics are measured again. */
    fun refreshLayout() = refreshDeviceConfig()

    /** The zone layout's clock: stopped, its zones are released; started, the window's zones are laid out again. */
    val zoneClock = ZoneClock()

    inner class ZoneClock {
        fun stop() {
            activeEngine?.forceTemplateReload()
        }

        fun start() {
            val manifest = currentManifest ?: return
            val window = manifest.windows.firstOrNull { it.zones.isNotEmpty() } ?: return
            ListenerNotifier(this@PlaybackEngine, window, manifest, 0).run()
        }
    }

    fun stop(token: Long) = stop2(token)

    suspend fun pollManifest(baseUrl: String, deviceId: String): Long = pollManifest(this, baseUrl, deviceId)

    /** Maintenance: no manifest polls until the next refresh or resume(). */
    fun pausePolling() {
        pollJob?.cancel()
        pollJob = null
        pollingPaused = true
    }

    /** Set by pausePolling; resume() starts the polling again. */
    private var pollingPaused = false

    fun onNetworkAvailable() {
        status.networkState = "online"
        refresh2()
        // The overlays' pages are loaded again (their WebViews: main thread).
        mainHandler.post(DispatchRunnable(2))
    }

    /** Prepares a video-wall tile (main thread): the session's wall player, paused and looping, muted if asked; play() starts it. */
    suspend fun playMedia(url: String, muted: Boolean, contentDurationOverride: Int?) {
        session()
        NetworkHealthLoop().showWallSync(commands.PlaybackCommandHandler(this), url, 0)
        activeEngine?.wallSyncPlayer?.volume = if (muted) 0f else 1f
    }

    /** An orientation lock pushed by the backend: stored, then applied on the Activity. */
    fun applyOrientationFromBackend(lock: String, src: String) {
        deviceStateStore.setOrientationLock(lock, src)
        mainHandler.post(OrientationTask(this, lock, 0))
    }

    // ── The video wall's start and drift report (SyncStartAction) ────────────

    /** The player of the item on screen (a wall tile's while there is one), read on the main thread (ExoPlayer's own thread). */
    private fun <T> shownPlayer(default: T, use: (androidx.media3.exoplayer.ExoPlayer) -> T): T {
        val task = java.util.concurrent.FutureTask {
            val views = activeEngine?.mediaZone
            val player = activeEngine?.wallSyncPlayer ?: if (views == null) null else if (views.activeSlot == app.render.PlayerSlot.A) views.getPrimaryPlayer() else views.getSecondaryPlayer()
            if (player == null) default else use(player)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else mainHandler.post(task)
        return task.get(2, java.util.concurrent.TimeUnit.SECONDS)
    }

    /** Starts the pre-buffered tile at the wall's start time: the zones resume and the prepared wall player plays. */
    fun play() {
        resume()
        val player = activeEngine?.wallSyncPlayer
        if (player == null) {
            Log.w("LuminaEngine", "startPreparedWallSync: no player prepared")
        } else {
            player.playWhenReady = true
            Log.i("LuminaEngine", "Wall sync player started at ${System.currentTimeMillis()}")
        }
    }

    fun getTimeMs(): Long = shownPlayer(0L) { it.currentPosition }

    fun getIsPlaying(): Boolean = shownPlayer(false) { it.isPlaying }

    /** The renderer under the name the volume command reads. */
    val renderer: RenderEngine? get() = activeEngine
}

private fun EmergencyConfig.toOverride() =
    EmergencyOverride(id, title, message, priority, bgColor, textColor, activatedAt, enableSiren)

private fun MainActivityDispatch.onManifestApplied(manifest: DeviceManifest) {
    Log.d("PlaybackEngineV2", "Manifest applied: publishId=${manifest.publishId}")
}
