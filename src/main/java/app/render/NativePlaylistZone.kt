/*
 * Runs one rectangular zone of a signage playlist that cycles through image and video items, using
 * two alternating slots (A and B), each made of an ExoPlayer with its PlayerView and an ImageView.
 * playIndex loads each item into the slot that is not on screen and cross-fades it in, and
 * activeSlot flips only after the fade. Images advance on a timer on the main-looper handler,
 * while commitSlot attaches a ZonePlaybackEndListener to the player of each committed video. While
 * one item runs, schedulePreload stages the next video on the spare player so that its swap can
 * skip buffering. healthStatus reads the volatile status fields to report the zone's state, and
 * release stops everything once.
 */
package app.render

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.background.DeferredAction
import app.health.HealthState
import app.health.RendererHealth
import app.health.Zone
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import coil.target.Target
import com.jaltevia.signage.MainActivity
import com.jaltevia.signage.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger

/**
 * Takes its place in the container as left/top offsets plus width and height. The four lateinit
 * players and four views must be assigned before playIndex, release or any slot helper runs, or
 * they throw UninitializedPropertyAccessException.
 */
class NativePlaylistZone(
    activity: MainActivity,
    container: FrameLayout,
    scope: CoroutineScope,
    zoneId: String,
    leftOffset: Int,
    topOffset: Int,
    width: Int,
    height: Int,
    items: List<PlaylistAsset>,
    host: MusicZone? = null,
) : Zone {

    internal val host: MusicZone? = host
    // True while the host has been told that this zone plays audible video.
    // Only a change of that state is posted to the host.
    internal var keepAwake: Boolean = false
    companion object {
        /**
         * Sets how long before the current item's end the next video is staged. A 10000 ms item
         * preloads after 6000 ms, and any item of 4000 ms or less preloads at once, because the
         * difference is clamped at 0.
         */
        private const val PRELOAD_LEAD_MS = 4_000L

        /**
         * Layout params for a playlist zone slot: the zone's size, placed at
         * its left/top offset.
         */
        @JvmStatic
        internal fun createLayoutParams(zone: NativePlaylistZone): FrameLayout.LayoutParams =
            FrameLayout.LayoutParams(zone.width, zone.height).apply {
                // The margins place every slot view at the same zone rectangle inside the
                // container, so the two slots overlap and can cross-fade.
                leftMargin = zone.leftOffset
                topMargin = zone.topOffset
            }

        /**
         * Stages a media item on a slot player for background preparation.
         *
         * The player is left muted, without repeat and with
         * [ExoPlayer.setPlayWhenReady] false, so nothing is audible or shown
         * until [commitSlot] starts it.
         */
        @JvmStatic
        internal fun prepareItem(player: ExoPlayer, asset: PlaylistAsset) {
            // Repeat off makes the staged item play once instead of looping.
            player.repeatMode = Player.REPEAT_MODE_OFF
            player.volume = 0f
            player.playWhenReady = false

            // setMediaItem replaces whatever the player held, so the same slot player is reused
            // for each new item.
            val mediaItem = MediaItem.fromUri(asset.resolveUri())
            player.setMediaItem(mediaItem)
            // prepare starts buffering. STATE_READY on this player is what playIndex's hot path
            // and awaitReady look for.
            player.prepare()
        }
    }

    val zoneId: String = zoneId
    val width: Int = width
    val height: Int = height
    val leftOffset: Int = leftOffset
    val topOffset: Int = topOffset

    /**
     * Runs the advance, preload and commit-timeout runnables, release's teardown and the
     * image-error skip. Posting them all here keeps them one at a time on the main thread.
     */
    internal val handler = Handler(Looper.getMainLooper())
    internal val activity = activity
    private val container = container
    internal val items = items
    private val scope = scope

    // Start time of the item currently on screen, set on every transition in
    // playIndex(). Initialized to construction time so the first item has a
    // sensible baseline.
    private var itemStartedAt: Long = System.currentTimeMillis()

    // Status read by healthStatus(); may be read from another thread.
    internal @Volatile var started: Boolean = false
    /**
     * A value of 0 means the start time is unknown, and healthStatus then counts the time since
     * start as 0.
     */
    internal @Volatile var startedAt: Long = 0L
    /**
     * Wall-clock time of the last image load or video commit that succeeded. A value of 0 means
     * nothing has rendered yet, which sends healthStatus to its first-item checks.
     */
    internal @Volatile var lastRenderedAt: Long = 0L
    internal @Volatile var lastError: String? = null
    /**
     * An image success and commitSlot both reset it to 0, so it counts failures since the last
     * success. healthStatus compares it with items.size.
     */
    internal val failureCount = AtomicInteger(0)

    /**
     * Names the slot on screen. playIndex and commitSlot switch it in crossFade's completion
     * callback, so during a 300 ms fade it still names the outgoing slot.
     */
    internal var activeSlot: ActiveSlot = ActiveSlot.A
    // Slot players and their views; assigned before the zone starts playing.
    lateinit var playerA: ExoPlayer
    lateinit var playerB: ExoPlayer

    lateinit var viewA: PlayerView
    lateinit var viewB: PlayerView
    lateinit var imgA: ImageView
    lateinit var imgB: ImageView

    /**
     * playIndex keeps this in range by taking the index modulo items.size.
     */
    internal var currentIndex = 0

    internal var advanceTask: Runnable? = null
    /**
     * Holds the uptime at which advanceTask fires, or 0 when no advance is pending. cancelAdvance
     * resets both fields together.
     */
    internal var advanceDeadline: Long = 0L
    internal var preloadTask: Runnable? = null
    internal var preloadDeadline: Long = 0L
    internal var activeListener: ZonePlaybackEndListener? = null
    internal var preloadListener: Player.Listener? = null
    /**
     * Holds the index whose video the preload task staged, or -1. playIndex compares it with the
     * new index to choose the hot, warm or cold path, and resets it on every video path.
     */
    internal var preloadedIndex = -1

    /**
     * Holds the 4000 ms fallback from awaitReady, which commits the slot even if READY never
     * arrives.
     */
    private var commitTimeoutTask: Runnable? = null

    // Set once by release(); no further playback work starts after it.
    @Volatile internal var released: Boolean = false

    internal var spareSlot: DeferredAction? = null

    /**
     * The checks run in a fixed order and the first match wins: released, not started, empty
     * playlist, all failing, stuck timeline, some failing, nothing rendered yet, and otherwise
     * healthy.
     */
    override fun healthStatus(): RendererHealth {
        if (released) {
            return RendererHealth(status = HealthState.UNKNOWN, reason = "released")
        }
        if (!started) {
            return RendererHealth(status = HealthState.UNKNOWN, reason = "not_started")
        }
        if (items.isEmpty()) {
            return RendererHealth(status = HealthState.UNKNOWN, reason = "no_items")
        }

        val now = System.currentTimeMillis()
        val failures = failureCount.get()
        val item = items.getOrNull(currentIndex)

        // FAILING checks (in priority order)

        // All items failing
        if (failures >= items.size) {
            // With 3 items, a count of 3 reports FAILING here. A count of 1 or 2 falls through to
            // the DEGRADED check below.
            return RendererHealth(
                status = HealthState.FAILING,
                reason = "all_items_failing:" + (lastError ?: "unknown"),
                lastSuccessAtMs = lastRenderedAt,
                lastAttemptAtMs = itemStartedAt,
                consecutiveFailures = failures,
                extras = buildStatusMap()
            )
        }

        // Timeline stuck: item duration + 30s margin
        val expectedDurationMs = item?.durationMs ?: 0L
        // itemStartedAt is reset on every playIndex call, so this measures time on the current
        // item only.
        val timeOnItem = now - itemStartedAt
        // Applies only once something has rendered and the item has a positive duration. A 10000
        // ms item counts as stuck after 40000 ms, so 41000 ms on it reports timeline_stuck.
        if (lastRenderedAt > 0 && expectedDurationMs > 0 && timeOnItem > expectedDurationMs + 30_000) {
            return RendererHealth(
                status = HealthState.FAILING,
                reason = "timeline_stuck:idx=${currentIndex}:${timeOnItem}ms_on_${expectedDurationMs}ms_item",
                lastSuccessAtMs = lastRenderedAt,
                lastAttemptAtMs = itemStartedAt,
                consecutiveFailures = 0,
                extras = buildStatusMap()
            )
        }

        // DEGRADED checks

        // Intermittent failures (some items failing but not all)
        if (failures > 0) {
            return RendererHealth(
                status = HealthState.DEGRADED,
                reason = "intermittent_errors:" + (lastError ?: "unknown"),
                lastSuccessAtMs = lastRenderedAt,
                lastAttemptAtMs = itemStartedAt,
                consecutiveFailures = failures,
                extras = buildStatusMap()
            )
        }

        // Nothing rendered yet although started long ago (first item never rendered)
        if (lastRenderedAt == 0L) {
            // A startedAt of 0 gives 0 here, so the zone stays first_item_pending instead of
            // failing.
            val timeSinceStart = if (startedAt > 0) now - startedAt else 0L
            // Items without a positive duration use 30000 ms, so the limit becomes 60000 ms since
            // start. A 15000 ms first item fails after 45000 ms.
            val expectedInitial = expectedDurationMs.takeIf { it > 0 } ?: 30_000L
            if (timeSinceStart > expectedInitial + 30_000) {
                return RendererHealth(
                    status = HealthState.FAILING,
                    reason = "first_item_never_rendered:${timeSinceStart}ms_since_start",
                    lastAttemptAtMs = itemStartedAt,
                    extras = buildStatusMap()
                )
            }
            return RendererHealth(
                status = HealthState.UNKNOWN,
                reason = "first_item_pending",
                lastAttemptAtMs = itemStartedAt,
                extras = buildStatusMap()
            )
        }

        // HEALTHY
        return RendererHealth(
            status = HealthState.HEALTHY,
            reason = "ok",
            lastSuccessAtMs = lastRenderedAt,
            lastAttemptAtMs = itemStartedAt,
            consecutiveFailures = 0,
            extras = buildStatusMap()
        )
    }

    /**
     * Ends the current item: cancels a pending advance, records the play of
     * the current item and moves on to the next one.
     */
    internal fun onItemEnded() {
        // Returns after release so that a late timer or listener starts no new item.
        if (released) return
        // Cancels first so that a still-pending advance timer cannot move on a second time for the
        // same item.
        cancelAdvance()
        val item = items.getOrNull(currentIndex)
        // Measured from itemStartedAt, so this is the wall time since playIndex, load time
        // included, rather than the item's nominal duration.
        val durationMs = System.currentTimeMillis() - itemStartedAt
        if (item != null && durationMs > 0) {
            // Runs on the zone's coroutine scope, so once release cancels that scope no new record
            // is started. A zero or negative duration, as after the wall clock steps back, skips
            // the record.
            scope.launch {
                RecordProofOfPlayAction(
                    zone = this@NativePlaylistZone,
                    asset = item,
                    durationMs = durationMs,
                ).invoke(this)
            }
        }
        // playIndex wraps currentIndex + 1, so the first item follows the last.
        playIndex(currentIndex + 1)
    }

    /**
     * Supplies the extras for healthStatus. The current item's MIME type and duration are added
     * only when currentIndex names an item.
     */
    fun buildStatusMap(): Map<String, String> = buildMap {
        put("zoneType", "playlist")
        put("currentIdx", currentIndex.toString())
        put("itemCount", items.size.toString())
        put("activeSlot", activeSlot.name)
        items.getOrNull(currentIndex)?.let { item ->
            put("currentMime", item.mimeType)
            put("currentDurMs", item.durationMs.toString())
        }
    }

    /**
     * Sets released at once, so callbacks already queued return early, and then posts the teardown
     * to the main handler. The scope is cancelled right away, before the posted teardown runs.
     */
    override fun release() {
        released = true
        handler.post {
            cancelAdvance()
            cancelPreload()
            cancelCommitTimeout()
            removePlayerListener()
            removePreloadListener()
            spareSlot?.let { handler.removeCallbacks(it) }
            spareSlot = null
            // Stop the players and clear their media; TASK_RELEASE below releases them.
            playerA.volume = 0f
            playerA.playWhenReady = false
            playerA.stop(); playerA.clearMediaItems()
            playerB.volume = 0f
            playerB.playWhenReady = false
            playerB.stop(); playerB.clearMediaItems()
            // Detach the players from the views.
            viewA.player = null
            viewB.player = null
            // Posts unduck to the host if this zone had posted duck, and does nothing otherwise.
            setKeepAwake(false)
            // TASK_RELEASE runs last, after both players are stopped, emptied and detached from
            // their views.
            ZoneTask(this, ZoneTask.TASK_RELEASE).run()
        }
        scope.cancel()
    }

    /**
     * Builds fresh LayoutParams for the zone rectangle on each call.
     */
    internal fun overlayParent(): FrameLayout.LayoutParams = createLayoutParams(this)

    /**
     * Both pause and resume run a ZoneTask directly on the calling thread instead of posting it.
     */
    fun pause() = ZoneTask(this, ZoneTask.TASK_STOP).run()

    fun resume() = ZoneTask(this, ZoneTask.TASK_RESUME).run()

    /**
     * New image views start GONE and are added to the container at once. playIndex makes one
     * visible only after its load succeeds.
     */
    internal fun createImageView(params: FrameLayout.LayoutParams): ImageView {
        val imageView = ImageView(activity).apply {
            layoutParams = params
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(android.graphics.Color.BLACK)
            visibility = View.GONE
            clipToOutline = true
        }
        container.addView(imageView)
        return imageView
    }

    internal fun createPlayerView(player: ExoPlayer, params: FrameLayout.LayoutParams): PlayerView {
        // The view is inflated with attachToRoot false and added by hand, so the params set here
        // apply. It starts transparent and INVISIBLE with no controller, so a crossFade brings it
        // in.
        return (LayoutInflater.from(activity).inflate(R.layout.view_texture_player, container, false) as PlayerView).apply {
            layoutParams = params
            useController = false
            setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            setBackgroundColor(android.graphics.Color.BLACK)
            alpha = 0f
            visibility = View.INVISIBLE
            this.player = player
            clipToOutline = true
            container.addView(this)
        }
    }

    /**
     * Any slot other than A maps to B.
     */
    internal fun playerFor(slot: ActiveSlot): ExoPlayer =
        if (slot == ActiveSlot.A) playerA else playerB

    private fun imageFor(slot: ActiveSlot): ImageView =
        if (slot == ActiveSlot.A) imgA else imgB

    /**
     * Every item change goes through here. It sets currentIndex and itemStartedAt, shows the item
     * on the slot not on screen, and then schedules the image advance and the next preload.
     */
    internal fun playIndex(index: Int) {
        if (released || items.isEmpty()) return

        // Wraps a non-negative index: with 3 items, 3 gives 0 and 4 gives 1.
        currentIndex = index % items.size
        itemStartedAt = System.currentTimeMillis()
        val item = items[currentIndex]
        Log.d("NativePlaylistZone", "Zone $zoneId [$currentIndex/${items.size}] ${item.mimeType} ${item.resolveUri()}")

        if (item.mimeType.startsWith("video/")) {
            // The video goes to the slot that is not on screen, so the outgoing item stays visible
            // until the crossfade.
            val targetSlot = if (activeSlot == ActiveSlot.A) ActiveSlot.B else ActiveSlot.A
            val targetPlayer = playerFor(targetSlot)

            // The path is hot only if the preload task staged exactly this index and the target
            // player already reports READY.
            val hot = preloadedIndex == currentIndex &&
                targetPlayer.playbackState == Player.STATE_READY

            if (hot) {
                Log.d("NativePlaylistZone", "Zone $zoneId: HOT path — preloaded + READY, swapping slot $targetSlot")
                removePreloadListener()
                preloadedIndex = -1
                commitSlot(targetSlot, item)
            } else if (preloadedIndex == currentIndex) {
                // The video was staged but is still buffering, so awaitReady waits for READY or
                // the 4000 ms timeout without preparing again.
                Log.d("NativePlaylistZone", "Zone $zoneId: WARM path — preload in flight, waiting for STATE_READY")
                removePreloadListener()
                preloadedIndex = -1
                awaitReady(targetSlot, item)
            } else {
                // Nothing was staged for this index, as on the very first item, so the media is
                // prepared now and committed when ready.
                Log.d("NativePlaylistZone", "Zone $zoneId: COLD path — preparing inline")
                removePreloadListener()
                preloadedIndex = -1
                prepareItem(targetPlayer, item)
                awaitReady(targetSlot, item)
            }
        } else {
            val nextSlot = if (activeSlot == ActiveSlot.A) ActiveSlot.B else ActiveSlot.A
            val nextImageView = imageFor(nextSlot)
            removePlayerListener()
            // Both players are muted and paused, and both video views hidden, because an image
            // replaces any video that was showing.
            safeStop(ActiveSlot.A)
            safeStop(ActiveSlot.B)
            viewA.alpha = 0f
            viewA.visibility = View.INVISIBLE
            viewB.alpha = 0f
            viewB.visibility = View.INVISIBLE
            // Images are silent.
            setKeepAwake(false)

            // The view stays hidden until the load succeeds, so a drawable from an earlier item is
            // not shown meanwhile.
            nextImageView.visibility = View.GONE
            nextImageView.alpha = 0f

            val uri = item.resolveUri()
            // A load that ends after its item's time is up belongs to no item on screen any more.
            val requestIndex = currentIndex

            val imageLoader: ImageLoader = Coil.imageLoader(nextImageView.context)
            imageLoader.enqueue(
                ImageRequest.Builder(nextImageView.context)
                    .data(uri)
                    .target(nextImageView)
                    .crossfade(0)
                    .target(object : Target {
                        override fun onSuccess(result: Drawable) {
                            // Drops a result for an index that is no longer current, for example
                            // when item 2 was skipped before its load finished.
                            if (released || requestIndex != currentIndex) return
                            Log.d("NativePlaylistZone", "Zone $zoneId: image SUCCESS idx=$currentIndex")
                            // A loaded image counts as a render: the health baseline moves forward
                            // and the failure state is cleared.
                            lastRenderedAt = System.currentTimeMillis()
                            failureCount.set(0)
                            lastError = null
                            nextImageView.setImageDrawable(result)
                            nextImageView.alpha = 0f
                            nextImageView.visibility = View.VISIBLE
                            // Fades out the image of the slot on screen. activeSlot flips to
                            // nextSlot only after the 300 ms fade-out ends.
                            crossFade(nextImageView, imageFor(activeSlot)) {
                                activeSlot = nextSlot
                            }
                        }
                        override fun onError(error: Drawable?) {
                            if (released || requestIndex != currentIndex) return
                            Log.e("NativePlaylistZone", "Zone $zoneId: image ERROR idx=$currentIndex ${item.mimeType}")
                            // Each failed image adds one. If every item fails in a row, the count
                            // reaches items.size and healthStatus reports all_items_failing.
                            failureCount.incrementAndGet()
                            lastError = "image:idx=$currentIndex"
                            nextImageView.visibility = View.GONE
                            // The image's own advance would otherwise cut the next item short.
                            cancelAdvance()
                            // Skip to next item immediately — don't wait for the image duration timer
                            handler.post { playIndex(currentIndex + 1) }
                        }
                    })
                    .build()
            )

        }

        // Only image items get a timed advance. An item whose type is neither video/ nor image/
        // goes through the image branch above but gets no timer here.
        if (item.mimeType.startsWith("image/")) {
            scheduleAdvance(item.durationMs)
        }

        // Preload is scheduled for every item, image or video, counted from this item's duration.
        schedulePreload(itemDurMs = item.durationMs)
    }

    /**
     * Makes a prepared slot the visible, playing one. It marks a render, unmutes the player to the
     * item's volume, starts playback, moves the end listener to this player and cross-fades from
     * the slot on screen.
     */
    internal fun commitSlot(targetSlot: ActiveSlot, item: PlaylistAsset) {
        val targetPlayer = playerFor(targetSlot)
        val targetView = if (targetSlot == ActiveSlot.A) viewA else viewB

        // Hide both image slots so the video owns the visible surface.
        imgA.visibility = View.GONE
        imgB.visibility = View.GONE

        // Mark a successful render and reset the failure state.
        lastRenderedAt = System.currentTimeMillis()
        failureCount.set(0)
        lastError = null
        // The item's own volume replaces the 0 that prepareItem set.
        targetPlayer.volume = item.volume
        // Playback starts only here; until now the slot was staged silent
        // and not playing (see [prepareItem]).
        targetPlayer.playWhenReady = true

        // Only audible video counts for the host.
        setKeepAwake(item.mimeType.startsWith("video/") && item.volume > 0f)

        // The previous end listener is removed from both players first, so this method leaves one
        // end listener attached.
        removePlayerListener()
        val listener = ZonePlaybackEndListener(
            bf = targetPlayer,
            zone = this,
        )
        activeListener = listener
        targetPlayer.addListener(listener)

        // targetV is the view on screen. activeSlot becomes targetSlot only after that view has
        // faded out.
        val targetV = if (activeSlot == ActiveSlot.A) viewA else viewB
        crossFade(targetView, targetV) {
            activeSlot = targetSlot
        }
    }

    /**
     * Fades incoming in and outgoing out in parallel, each over 300 ms. onComplete runs when the
     * fade-out ends and is skipped if the zone was released meanwhile. When both are the same
     * view, nothing fades out and onComplete runs at once.
     */
    private fun crossFade(
        incoming: View,
        outgoing: View,
        onComplete: () -> Unit,
    ) {
        incoming.alpha = 0f
        incoming.visibility = View.VISIBLE
        incoming.animate()
            .alpha(1f)
            .setDuration(300L)
            .start()

        if (outgoing !== incoming) {
            outgoing.animate()
                .alpha(0f)
                .setDuration(300L)
                .withEndAction {
                    // The outgoing view ends INVISIBLE rather than GONE, so it keeps its place in
                    // the layout.
                    outgoing.visibility = View.INVISIBLE
                    if (!released) onComplete()
                }
                .start()
        } else {
            onComplete()
        }
    }

    internal fun removePlayerListener() {
        activeListener?.let {
            // Removes the listener from both players, since this method does not know which one it
            // was added to. Exceptions are swallowed.
            try { playerA.removeListener(it); playerB.removeListener(it) }
            catch (_: Exception) {}
        }
        activeListener = null
    }

    internal fun removePreloadListener() {
        preloadListener?.let {
            try {
                // Removes the listener from both players for the same reason, and ignores
                // failures.
                playerA.removeListener(it)
                playerB.removeListener(it)
            } catch (_: Exception) {}
        }
        preloadListener = null
    }

    /**
     * Replaces any pending advance, so at most one advance from here is queued. The deadline uses
     * uptime, the clock Handler.postDelayed counts in.
     */
    internal fun scheduleAdvance(durationMs: Long) {
        cancelAdvance()
        val task = Runnable { onItemEnded() }
        advanceTask = task
        advanceDeadline = SystemClock.uptimeMillis() + durationMs
        handler.postDelayed(task, durationMs)
        Log.d("NativePlaylistZone", "Zone ${this.zoneId}: advance scheduled in ${durationMs}ms")
    }

    internal fun cancelAdvance() {
        advanceTask?.let { handler.removeCallbacks(it) }
        advanceTask = null
        advanceDeadline = 0L
    }

    internal fun schedulePreload(itemDurMs: Long) {
        cancelPreload()
        // With fewer than 2 items there is no other item to stage. With 3 items at index 2 and a
        // 10000 ms item, index 0 is staged after 6000 ms.
        if (items.size < 2) return
        val nextIdx = (currentIndex + 1) % items.size
        val leadMs = (itemDurMs - PRELOAD_LEAD_MS).coerceAtLeast(0)
        // A video now starting takes the slot that is not on screen, so the one on screen now is the
        // spare, even when the task runs before the video's crossfade has switched activeSlot.
        val videoSpare = if (items[currentIndex].mimeType.startsWith("video/")) activeSlot else null
        // Stages the next video on the spare slot ahead of its turn.
        val task = Runnable {
            // Clears the fields first, so a later cancelPreload finds no stale task.
            preloadTask = null
            preloadDeadline = 0L
            if (released) return@Runnable
            val next = items.getOrNull(nextIdx) ?: return@Runnable
            // Images need no staging, so only a next video is prepared.
            if (!next.mimeType.startsWith("video/")) return@Runnable
            // After an image, the spare slot is resolved when the task runs, not when it is scheduled,
            // because activeSlot changes only after a crossfade ends.
            val spareSlot = videoSpare ?: if (activeSlot == ActiveSlot.A) ActiveSlot.B else ActiveSlot.A
            prepareItem(playerFor(spareSlot), next)
            // Records the staged index, so the next playIndex can take the hot or warm path.
            preloadedIndex = nextIdx
        }
        preloadTask = task
        preloadDeadline = SystemClock.uptimeMillis() + leadMs
        handler.postDelayed(task, leadMs)
        Log.d("NativePlaylistZone", "Zone $zoneId: preload(idx=$nextIdx) scheduled in ${leadMs}ms")
    }

    internal fun cancelPreload() {
        preloadTask?.let { handler.removeCallbacks(it) }
        preloadTask = null
        preloadDeadline = 0L
    }

    /**
     * Mutes and pauses a slot without stopping or clearing it, so its media stays loaded.
     * Exceptions are logged and suppressed.
     */
    internal fun safeStop(slot: ActiveSlot) {
        try {
            val player = playerFor(slot)
            player.volume = 0f
            player.playWhenReady = false
            player.pause()
        } catch (e: Exception) {
            Log.w("NativePlaylistZone", "Zone $zoneId safeStop($slot) suppressed: ${e.message}")
        }
    }

    /**
     * Waits for the slot's player to reach READY and then commits it. A 4000 ms timeout commits
     * anyway, so a slow load still replaces the old item.
     */
    private fun awaitReady(targetSlot: ActiveSlot, item: PlaylistAsset) {
        val player = playerFor(targetSlot)
        // This flag is shared by the listener, the timeout and the immediate check below, so
        // whichever comes first commits and the others do nothing.
        var committed = false
        // Commits the slot at most once, whichever of READY or the timeout comes first.
        val commitAction: () -> Unit = {
            if (!committed && !released) {
                committed = true
                cancelCommitTimeout()
                removePreloadListener()
                commitSlot(targetSlot, item)
            }
        }
        cancelCommitTimeout()
        val timeoutTask = Runnable {
            commitTimeoutTask = null
            commitAction()
        }
        commitTimeoutTask = timeoutTask
        handler.postDelayed(timeoutTask, 4_000L)

        val readyAction = Runnable { commitAction() }
        removePreloadListener()
        val listener = ZonePrepareListener(
            bf = player,
            zone = this,
            onReady = readyAction::run,
        )
        preloadListener = listener
        player.addListener(listener)

        // A player that is already READY, such as a preload that just finished, reports no further
        // state change, so the state is checked here after the listener is attached.
        if (player.playbackState == Player.STATE_READY) {
            Log.d("NativePlaylistZone", "Zone $zoneId: STATE_READY already set — committing immediately")
            commitAction()
        }
    }

    internal fun cancelCommitTimeout() {
        commitTimeoutTask?.let { handler.removeCallbacks(it) }
        commitTimeoutTask = null
    }

    // Tells the host, on its handler, when this zone starts or stops playing
    // audible video; only changes are posted.
    private fun setKeepAwake(enabled: Boolean) {
        // Without a host nothing is posted, and keepAwake stays false.
        val host = host ?: return
        val hostHandler = host.handler
        // Two audible videos in a row post duck once, and an image after them posts unduck once.
        if (enabled && !keepAwake) {
            hostHandler.post { host.duck() }
            keepAwake = true
            return
        }
        if (!enabled && keepAwake) {
            hostHandler.post { host.unduck() }
            keepAwake = false
        }
    }
}
