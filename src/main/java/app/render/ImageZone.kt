/*
 * Shows one manifest asset as a center-cropped ImageView in the zone's frame and reports how its
 * load is going as renderer health. attach() builds and adds the view once, stamps the start time
 * and starts a Coil load. The load's callbacks set the loaded or loadFailed flags and the success
 * time. healthStatus() reads those flags, and release() removes the view so later attach calls do
 * nothing.
 */
package app.render

import android.util.Log
import android.widget.FrameLayout
import android.widget.ImageView
import app.manifest.ManifestAsset
import app.manifest.ManifestZone
import app.zone.BaseZone
import coil.load
import com.jaltevia.signage.MainActivity

/**
 * ImageZone — renders a static image at zone coordinates.
 *
 * - Creates ImageView sized to zone frame
 * - Attaches to container at the zone's z-index
 * - Loads the asset with a 300 ms crossfade
 */
class ImageZone(
    activity: MainActivity,
    container: FrameLayout,
    zone: ManifestZone,
    private val asset: ManifestAsset,
) : BaseZone(activity, container, zone) {

    /**
     * Null before attach and after release, and release() removes the view from the container
     * through this reference.
     */
    private var imageView: ImageView? = null

    // Track whether the image has successfully loaded — for healthStatus().
    // Written from the load callbacks and read by healthStatus() on another thread.
    @Volatile private var loaded = false
    /**
     * Checked before loaded in healthStatus(), so if both flags are ever set the zone reports
     * FAILING.
     */
    @Volatile private var loadFailed = false
    /**
     * Stays 0 until attach() runs, so a health report made before that carries 0 as its attempt
     * time.
     */
    @Volatile private var loadStartedAtMs = 0L
    @Volatile private var lastLoadAtMs = 0L

    override fun release() {
        // Makes a second release a no-op instead of removing the view again.
        if (released) return
        released = true
        imageView?.let { container.removeView(it) }
        imageView = null
    }

    override fun healthStatus(): app.health.RendererHealth {
        if (released) {
            return app.health.RendererHealth(
                app.health.HealthState.UNKNOWN,
                reason = "released",
            )
        }
        if (!attached) {
            return app.health.RendererHealth(
                app.health.HealthState.UNKNOWN,
                reason = "not_attached",
            )
        }
        // Failure is tested first, then success, and anything else counts as in progress: a load
        // that has started but has had neither callback reports UNKNOWN with load_in_progress.
        return when {
            loadFailed -> app.health.RendererHealth(
                app.health.HealthState.FAILING,
                reason = "image_load_failed",
                lastAttemptAtMs = loadStartedAtMs,
                extras = mapOf(
                    "zoneType" to "image",
                    "assetId" to asset.assetId,
                ),
            )
            loaded -> app.health.RendererHealth(
                app.health.HealthState.HEALTHY,
                reason = "ok",
                lastSuccessAtMs = lastLoadAtMs,
                lastAttemptAtMs = loadStartedAtMs,
                extras = mapOf(
                    "zoneType" to "image",
                    "assetId" to asset.assetId,
                ),
            )
            else -> app.health.RendererHealth(
                app.health.HealthState.UNKNOWN,
                reason = "load_in_progress",
                lastAttemptAtMs = loadStartedAtMs,
            )
        }
    }

    override fun attach() {
        if (attached || released) return

        val url = asset.uri
        val view = ImageView(activity).apply {
            layoutParams = createLayoutParams()
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Uses the zone's z-index as elevation, so a zone with a higher z draws above lower
            // ones in the same container.
            elevation = config.z.toFloat()
        }
        imageView = view

        container.addView(view)

        // Stamped before the load starts, so an error reported straight away still has an attempt
        // time.
        loadStartedAtMs = System.currentTimeMillis()
        view.load(url) {
            crossfade(300)
            // This lambda target takes the place of the ImageView target, so onSuccess must put
            // the drawable on the view itself.
            target(
                onStart = {
                    Log.d("ZoneRenderEngine",
                        "ImageZone ${config.id} started loading: $url")
                },
                onError = {
                    Log.e("ZoneRenderEngine",
                        "ImageZone ${config.id} failed to load: $url")
                    loadFailed = true
                },
                onSuccess = { result ->
                    view.setImageDrawable(result)
                    Log.d("ZoneRenderEngine",
                        "ImageZone ${config.id} loaded successfully: $url")
                    loaded = true
                    lastLoadAtMs = System.currentTimeMillis()
                },
            )
        }
        // attached is set only after the view is added and the load is started. Until then
        // healthStatus() reports not_attached.
        attached = true
        Log.d("ZoneRenderEngine", "ImageZone attached: ${config.id}")
    }
}
