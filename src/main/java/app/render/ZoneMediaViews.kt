/*
 * Holds the media objects of one zone: two ExoPlayers, two PlayerViews and two ImageViews, each
 * produced through MediaZoneSupplier on first read and reused afterwards. Callers switch between
 * the two slots through activeSlot and nextSlot and register item callbacks through the onShown
 * and onComplete aliases.
 */
package app.render

import android.graphics.Color
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.jaltevia.signage.MainActivity
import com.jaltevia.signage.R

internal class ZoneMediaViews(
    val activity:  MainActivity,
    val container: FrameLayout,
) {
    // Lazy — each one is created on first access
    val primaryPlayerView: PlayerView by lazy { MediaZoneSupplier(this, 2)() as PlayerView }
    val secondaryPlayerView: PlayerView by lazy { MediaZoneSupplier(this, 3)() as PlayerView }
    val primaryImageView: ImageView by lazy { MediaZoneSupplier(this, 4)() as ImageView }
    val secondaryImageView: ImageView by lazy { MediaZoneSupplier(this, 5)() as ImageView }
    val primaryPlayer: ExoPlayer by lazy { MediaZoneSupplier(this, 0)() as ExoPlayer }

    val secondaryPlayer: ExoPlayer by lazy { MediaZoneSupplier(this, 1)() as ExoPlayer }

    var activeSlot: PlayerSlot = PlayerSlot.A

    var playerListener: SlotPlaybackListener? = null
        internal set

    var pendingJob: androidx.room.f_2? = null
        internal set

    var onFinished: (() -> Unit)? = null
        internal set

    var nextSlot: PlayerSlot? = null
        internal set

    /**
     * Inflated with attachToRoot false and then added explicitly, so the returned object is the
     * PlayerView itself; each call adds another full-size view to container, above the earlier
     * ones.
     */
    fun createPlayerView(player: ExoPlayer): PlayerView {
        val pv = LayoutInflater.from(activity)
            .inflate(R.layout.view_texture_player, container, false) as PlayerView
        pv.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        pv.useController = false
        pv.setBackgroundColor(Color.BLACK)
        pv.setShutterBackgroundColor(Color.BLACK)
        pv.player = player
        container.addView(pv)
        return pv
    }

    /**
     * CENTER_INSIDE shrinks large images to fit but never enlarges small ones, and the black
     * background fills the rest.
     */
    fun createImageView(): ImageView {
        val iv = ImageView(activity).apply {
            layoutParams  = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setBackgroundColor(Color.BLACK)
        }
        container.addView(iv)
        return iv
    }

    // ── The names RenderEngine uses for the item callbacks ─────────────────────
    var onShown: androidx.room.f_2?
        get() = pendingJob
        set(v) { pendingJob = v }
    /**
     * Both aliases write through to pendingJob and onFinished, so either name sees the same
     * callback.
     */
    var onComplete: (() -> Unit)?
        get() = onFinished
        set(v) { onFinished = v }

    /**
     * JvmName is needed because the property primaryPlayer already compiles to a JVM getter named
     * getPrimaryPlayer; like the five below, this only returns the lazy property, creating it on
     * first call.
     */
    @JvmName("primaryPlayerOf") fun getPrimaryPlayer(): ExoPlayer = primaryPlayer
    @JvmName("secondaryPlayerOf") fun getSecondaryPlayer(): ExoPlayer = secondaryPlayer
    @JvmName("primaryPlayerViewOf") fun getPrimaryPlayerView(): PlayerView = primaryPlayerView
    @JvmName("secondaryPlayerViewOf") fun getSecondaryPlayerView(): PlayerView = secondaryPlayerView
    @JvmName("primaryImageViewOf") fun getPrimaryImageView(): ImageView = primaryImageView
    @JvmName("secondaryImageViewOf") fun getSecondaryImageView(): ImageView = secondaryImageView
}
