package app.health

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import app.audio.AudioSessionHolder
import status.DeviceStatus as DeviceState
import status.StatusLight as DeviceStateHolder
import app.liveness.LivenessChecker
import app.manifest.ManifestZone
import app.manifest.ZoneType
import com.jaltevia.signage.PlaybackEngine
import com.jaltevia.signage.ScreenCaptureService
import com.jaltevia.signage.collectZoneActivity
import com.jaltevia.signage.runHealthLoop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections

// Health monitor. Each tick captures the screen, runs per-zone freshness/structure checks,
// asks the heal decision tree for a HealTier and records the decision as a "pending" heal in
// recentHeals without enacting it. Ticks are skipped while disabled, after giving up, in screen
// maintenance, during the settle window, while downloading/verifying, or without an active
// manifest. Each tick publishes a status JSON and logs the skip reason or zone/heal results.

object DeviceHealthAgent {

    private const val TAG = "DeviceHealthAgent"

    // Tick cadence; falls back to 15 s when the configured value does not parse.
    private val CADENCE_MS: Long =
        "15000".toLongOrNull() ?: 15000L
    val cadenceMs: Long get() = CADENCE_MS

    @Volatile private var loopJob: Job? = null
    @Volatile private var renderer: PlaybackEngine? = null
    @Volatile private var appContext: Context? = null

    @Volatile var enabled: Boolean = true

    // Start of the current settle window: the agent's start, then each change of the manifest.
    @Volatile private var settleFromMs: Long = 0L
    @Volatile private var settledManifestHash: String? = null

    /** Joins the agent to the running player and starts its 15 s loop in [host]. */
    fun start(context: Context, engine: PlaybackEngine, host: CoroutineScope) {
        appContext = context.applicationContext
        renderer = engine
        settleFromMs = System.currentTimeMillis()
        if (loopJob?.isActive != true) loopJob = host.launch { runHealthLoop(this) }
    }

    private fun settleStart(nowMs: Long): Long {
        val hash = try { renderer?.currentManifest?.hash } catch (_: Throwable) { null }
        if (hash != settledManifestHash) {
            settledManifestHash = hash
            settleFromMs = nowMs
        }
        return settleFromMs
    }

    // Cooldown bookkeeping — populated when a heal is decided.
    @Volatile private var lastTierAPlusAtMs: Long = 0L
    @Volatile private var lastTierBAtMs: Long = 0L
    @Volatile private var lastTierC1AtMs: Long = 0L
    @Volatile private var gaveUp: Boolean = false

    // ── Per-zone working state ──────────────────────────────────────────────
    private val zoneStates = LinkedHashMap<String, ZoneState>()

    // Per-zone last-heal timestamps (used for cooldown gating).
    private val lastHealedAtByZone = LinkedHashMap<String, Long>()
    // Recent heals (newest first, at most 20).
    private val recentHeals = ArrayDeque<RecentHeal>()

    // ── Per-tick zone status for the status snapshot ─────────────────────
    private val zoneStatuses: MutableList<JSONObject> =
        Collections.synchronizedList(mutableListOf<JSONObject>())

    @Volatile var lastStatusJson: JSONObject? = null
        private set

    // ── Assessment tick ─────────────────────────────────────────────────────

    internal suspend fun assessDevice() {
        // Without a context the tick returns before publishing, so lastStatusJson keeps whatever
        // the previous tick wrote.
        val ctx = appContext ?: return
        val nowMs = System.currentTimeMillis()

        // Disabled. Don't heal, don't touch state; publish the status as offline.
        if (!enabled) {
            // Returns before any zone or cooldown state is read or changed, so re-enabling resumes
            // with the same rings and cooldowns.
            publishStatus(nowMs, skippedReason = "offline", decision = null)
            return
        }

        // Agent gave up. We still publish status so it shows "gave_up".
        if (gaveUp) {
            publishStatus(nowMs, skippedReason = "gave_up", decision = null)
            return
        }

        // Local maintenance flag.
        val maintenanceState = ctx.getSharedPreferences(
            "device_settings", Context.MODE_PRIVATE
        ).getString("maintenance_behavior", "none") ?: "none"
        if (maintenanceState == "screen") {
            publishStatus(nowMs, skippedReason = "maintenance_screen", decision = null)
            return
        }

        // Settle window of 15 s after the start and after each manifest change.
        if (nowMs - settleStart(nowMs) < 15_000L) {
            publishStatus(nowMs, skippedReason = "post_transition_settle", decision = null)
            return
        }

        // A failure reading the state counts as null, so the tick goes ahead instead of skipping.
        val stateNow: DeviceState? = try { DeviceStateHolder.state.value } catch (_: Throwable) { null }
        if (stateNow == DeviceState.DOWNLOADING || stateNow == DeviceState.VERIFYING) {
            publishStatus(nowMs, skippedReason = "device_state=$stateNow", decision = null)
            return
        }

        // Zones of the first window of the active manifest that has any.
        val manifestZones: List<ManifestZone> = try {
            // Any exception while walking the manifest counts as no zones and the tick skips as
            // "no_active_manifest".
            renderer?.currentManifest?.windows?.firstOrNull { it.zones.isNotEmpty() }?.zones
                ?: emptyList()
        } catch (_: Throwable) { emptyList() }

        if (manifestZones.isEmpty()) {
            publishStatus(nowMs, skippedReason = "no_active_manifest", decision = null)
            return
        }

        // Prune zone states that no longer match the current manifest: zones that
        // vanished from the manifest would otherwise linger in zoneStates.
        val currentZoneIds = manifestZones.map { it.id }.toSet()
        val staleKeys = if (currentZoneIds.isEmpty()) zoneStates.keys.toSet()
            else zoneStates.keys.filter { it !in currentZoneIds }.toSet()
        // Both maps are pruned, so a zone id that returns later starts with an empty check ring
        // and no Tier A cooldown.
        if (staleKeys.isNotEmpty()) {
            staleKeys.forEach { zoneStates.remove(it) }
            staleKeys.forEach { lastHealedAtByZone.remove(it) }
            Log.d(TAG, "Pruned ${staleKeys.size} zones from state (manifest changed)")
        }

        // Capture one screen for the whole tick.
        val frame: Bitmap? = withContext(Dispatchers.IO) {
            try {
                val clazz = ScreenCaptureService.Companion
                // Any capture exception becomes null and the tick is reported as "capture_failed".
                clazz.instance?.capture()
            } catch (_: Throwable) { null }
        }
        if (frame == null) {
            publishStatus(nowMs, skippedReason = "capture_failed", decision = null)
            return
        }
        // The finally block recycles the frame on every path after a successful capture, including
        // exceptions from checks or the decision.
        try {
            val engine = renderer
            // A stored width of zero or less falls back to the frame width, which gives a scale of
            // 1 on that axis.
            val canvasW = engine?.deviceStateStore?.let { ds ->
                ds.prefs.getInt(
                    ds.canvasWidthKey, 1920
                ).takeIf { it > 0 }
            } ?: frame.width
            val canvasH = engine?.deviceStateStore?.let { ds ->
                ds.prefs.getInt(
                    ds.canvasHeightKey, 1080
                ).takeIf { it > 0 }
            } ?: frame.height
            // Example: a 1280x720 frame with a 1920x1080 canvas gives sx = sy ≈ 0.667, so a zone
            // at x=960, w=960 maps to zx=640, zw=640.
            val sx = frame.width  / canvasW.toFloat()
            val sy = frame.height / canvasH.toFloat()

            // Cleared only on ticks that reach this point, so earlier skips publish the zone list
            // from the last completed tick.
            zoneStatuses.clear()

            // Collect the per-zone activity maps once per tick on the main thread.
            val (playItemZones, dataItemZones) = withContext(Dispatchers.Main) {
                collectZoneActivity(engine)
            }

            for (mz in manifestZones) {
                val zs = zoneStates.getOrPut(mz.id) {
                    ZoneState(id = mz.id, type = mz.type.wireName)
                }

                // Translate manifest-canvas coordinates to screen pixels.
                val zx = (mz.x * sx).toInt()
                // toInt() truncates, so edges can land up to one pixel short of the exact scaled
                // value.
                val zy = (mz.y * sy).toInt()
                val zw = (mz.w * sx).toInt()
                val zh = (mz.h * sy).toInt()

                val check = checkZone(
                    mz = mz,
                    frame = frame,
                    zx = zx, zy = zy, zw = zw, zh = zh,
                    playItemZones = playItemZones,
                    dataItemZones = dataItemZones,
                )

                when (check) {
                    is ZoneCheckHealthy -> {}
                    is ZoneCheckFailed  -> Log.d(TAG, "Zone ${mz.id} type=${mz.type.wireName} check=Failed reason=${check.reason}")
                    is ZoneCheckSkipped -> Log.d(TAG, "Zone ${mz.id} type=${mz.type.wireName} check=Skipped")
                }

                // Push to ring (capacity 4, newest first).
                zs.checks.addFirst(check)
                // Keeps only the four newest results. This ring is what consecutiveFailureTicks()
                // is computed from.
                if (zs.checks.size > 4) zs.checks.removeLast()

                // Update failingSinceMs.
                when (check) {
                    is ZoneCheckFailed  -> { if (zs.failingSinceMs == 0L) zs.failingSinceMs = nowMs }
                    is ZoneCheckHealthy -> { zs.failingSinceMs = 0L }
                    is ZoneCheckSkipped -> {}
                }

                // Status JSON for this zone.
                zoneStatuses.add(zoneStatusJson(zs, check))
            }

            // ── Decide ──────────────────────────────────────────────────
            val snap = CooldownSnapshot(
                perZoneTierA = lastHealedAtByZone.toMap(),
                lastTierAPlusAtMs = lastTierAPlusAtMs,
                lastTierBAtMs = lastTierBAtMs,
                lastTierC1AtMs = lastTierC1AtMs,
                recentHeals = recentHeals.toList(),
            )
            // The decision works from copies, so recording this tick's heal cannot change the
            // inputs it was decided on.
            val decision = decideHeal(
                zones = zoneStates.values,
                cooldowns = snap,
                nowMs = nowMs,
            )
            if (decision.tier != null) {
                // Shadow mode — log the decision but do NOT enact it.
                Log.i(TAG, "Decision: tier=${decision.tier.wireName} trigger=${decision.trigger} " +
                    "zones=${decision.zoneIds} enforce=false")
                // Record the planned heal in the recent-heals ring.
                recentHeals.addFirst(RecentHeal(
                    tier = decision.tier, atMs = nowMs, zoneIds = decision.zoneIds,
                    trigger = decision.trigger,
                ))
                while (recentHeals.size > 20) recentHeals.removeLast()
                // Cooldowns advance even though nothing is enacted, so later decisions are gated
                // as if this heal had run.
                recordHeal(decision, nowMs)
            }

            // Publish the status snapshot.
            publishStatus(nowMs, skippedReason = null, decision = decision)

        } finally {
            // Recycle the captured frame; errors are ignored.
            try { frame.recycle() } catch (_: Throwable) { /* ignore */ }
        }
    }

    // ── Zone check dispatch ────────────────────────────────────────────────

    private fun checkZone(
        mz: ManifestZone,
        frame: Bitmap,
        zx: Int, zy: Int, zw: Int, zh: Int,
        playItemZones: Map<String, ZoneActivity>,
        dataItemZones: Map<String, ZoneActivity>,
    ): ZoneCheck {
        val id = mz.id
        val type = mz.type
        return try {
            // Zone types without a check of their own are skipped.
            when (type) {
                ZoneType.CLOCK, ZoneType.HTML, ZoneType.PLAYLIST,
                ZoneType.LAYOUT, ZoneType.TEXT -> {
                    // A maxFreezeMs of Long.MAX_VALUE disables the freeze limit for these types.
                    LivenessChecker.check(
                        zone = playItemZones[id],
                        maxFreezeMs = Long.MAX_VALUE,
                    )
                }

                ZoneType.VIDEO -> {
                    // Video liveness reads the data-item activity map and allows a 2-minute
                    // freeze. The other liveness types read the play-item map.
                    LivenessChecker.check(
                        zone = dataItemZones[id],
                        maxFreezeMs = 120_000L,
                    )
                }

                ZoneType.LANDING, ZoneType.WIFI, ZoneType.WEBPAGE -> ZoneCheckSkipped

                ZoneType.DAILY_PLAYLIST -> {
                    // One hour, because content in this zone can stay unchanged for long periods.
                    LivenessChecker.check(
                        zone = playItemZones[id],
                        maxFreezeMs = 3_600_000L,
                    )
                }

                ZoneType.FINANCIAL -> {
                    // Twenty minutes.
                    LivenessChecker.check(
                        zone = playItemZones[id],
                        maxFreezeMs = 1_200_000L,
                    )
                }

                ZoneType.TALKING_NEWS, ZoneType.TALKING_BIBLE, ZoneType.TALKING_AI -> {
                    // The feed URL is preferred, with dataUrl as the fallback.
                    AudioSessionHolder.checkRegion(
                        frame = frame,
                        zoneX = zx, zoneY = zy, zoneW = zw, zoneH = zh,
                        activeFeedUrl = mz.feedUrl ?: mz.dataUrl,
                    )
                }

                else -> ZoneCheckSkipped
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Check failed for zone=$id type=$type: ${e.message}")
            // A thrown check becomes Skipped, which neither starts nor clears failingSinceMs.
            ZoneCheckSkipped
        }
    }

    // ── Status publishing ──────────────────────────────────────────────────

    private fun publishStatus(nowMs: Long, skippedReason: String?, decision: HealDecision?) {
        val recentHealsArr = JSONArray()
        // Publishes at most the newest 10 of the up to 20 heals kept.
        for (h in recentHeals.take(10)) {
            val o = JSONObject()
            o.put("at", h.atMs)
            o.put("tier", h.tier.wireName)
            o.put("trigger", h.trigger)
            o.put("zoneIds", JSONArray(h.zoneIds))
            // Always "pending", because decisions are recorded but not enacted.
            o.put("outcome", "pending")
            recentHealsArr.put(o)
        }

        val zoneArr = JSONArray()
        for (z in zoneStatuses) zoneArr.put(z)

        val status = JSONObject()
        status.put("lastAssessmentAt", nowMs)
        status.put("agentVersion", "v3.0.0")
        status.put("deviceModel", Build.MODEL ?: "")
        status.put("androidVersion", Build.VERSION.RELEASE ?: "")
        status.put("cadenceMs", CADENCE_MS)
        status.put("gaveUp", gaveUp)
        status.put("recentHeals", recentHealsArr)
        status.put("currentZoneStatus", zoneArr)
        // The key is present only on skipped ticks.
        if (skippedReason != null) status.put("skippedReason", skippedReason)

        // A new object is built on every publish rather than an existing one being mutated.
        lastStatusJson = status

        if (skippedReason != null) {
            Log.d(TAG, "Tick skipped: $skippedReason")
        } else if (decision == null || decision.tier == null) {
            Log.d(TAG, "Tick alive: zones=${zoneStatuses.size}, all healthy")
        }
    }

    private fun recordHeal(decision: HealDecision, nowMs: Long) {
        when (decision.tier) {
            HealTier.TIER_A    -> { decision.zoneIds.forEach { lastHealedAtByZone[it] = nowMs } }
            HealTier.TIER_A_PLUS -> { lastTierAPlusAtMs = nowMs }
            HealTier.TIER_B    -> { lastTierBAtMs = nowMs }
            HealTier.TIER_C1   -> { lastTierC1AtMs = nowMs }
            // No cooldown timestamp is kept for C2, and null means no action.
            HealTier.TIER_C2   -> Unit
            null               -> Unit
        }
    }

    private fun zoneStatusJson(zs: ZoneState, check: ZoneCheck): JSONObject {
        val (kind, reason) = when (check) {
            is ZoneCheckHealthy -> Pair("healthy", null)
            is ZoneCheckFailed  -> Pair("failing", check.reason)
            is ZoneCheckSkipped -> Pair("skipped", null)
        }
        val o = JSONObject()
        o.put("zoneId", zs.id)
        o.put("zoneType", zs.type)
        o.put("status", kind)
        // Under org.json, putting null removes the key, so failureReason appears only for failing
        // zones.
        o.put("failureReason", reason)
        o.put("consecutiveFailureTicks", zs.consecutiveFailureTicks())
        return o
    }
}
