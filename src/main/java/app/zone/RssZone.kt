package app.zone

import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.health.HealthState
import app.health.RendererHealth
import app.manifest.ManifestZone
import com.jaltevia.signage.MainActivity
import com.jaltevia.signage.network.HttpClientProvider
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * RssZone — headline list fetched via backend enrichment.
 *
 * Configuration keys:
 *   feedUrl / url — RSS feed URL (passed as ?url= to /api/rss-enrich)
 *   maxItems      — max headlines (default 6)
 *   color         — headline text color (default #ffffff)
 *   bgColor       — zone background (default #0a0f1e)
 *   accentColor   — label color (default #4ade80)
 *   showImages    — show thumbnail per headline (default true)
 *   label         — optional label above feed (default "LIVE FEED")
 *
 * The feed is refreshed every 600000 ms.
 */
class RssZone(
    activity: MainActivity,
    container: FrameLayout,
    config: ManifestZone,
) : BaseZone(activity, container, config) {

    /**
     * Holds the whole zone container, not only the label view. release() removes it from the
     * parent through this field.
     */
    var header: LinearLayout? = null
    var body: LinearLayout? = null
    var refresher: RefreshTask? = null
    /**
     * Bound to the main looper, so refresh runs and render posts happen on the UI thread.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * newBuilder shares the provider client's connection pool and dispatcher and overrides only
     * the timeouts.
     */
    val client: OkHttpClient = HttpClientProvider.get(activity)
        .newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * Only the latest call is kept, and fetchFeed cancels it before starting another.
     */
    var call: Call? = null
    /**
     * These fields are written from the OkHttp callback thread and read in healthStatus().
     */
    @Volatile var lastRequestMs: Long = 0L
    @Volatile var lastSuccessMs: Long = 0L
    @Volatile var statusReason: String? = null
    @Volatile var noFeedUrl: Boolean = false
    @Volatile var itemsLoaded: Int = 0

    /**
     * Reset to zero only by a fetch that yields items. Every other outcome increments it.
     */
    val failureCount = AtomicInteger(0)

    override fun healthStatus(): RendererHealth {
        // State classification:
        //   - FAILING when no feedUrl is configured.
        //   - FAILING when fetches have failed and none has succeeded yet.
        //   - DEGRADED when a fetch failed since the last success.
        //   - HEALTHY when no fetch has failed since the last success.
        //   - UNKNOWN before the first request goes out, or while the
        //     first response is still pending.
        val failures = failureCount.get()
        // The order of these checks matters. noFeedUrl comes first because lastRequestMs is also
        // set when no URL exists. For example, two failures after one success give DEGRADED.
        val state = when {
            noFeedUrl                                       -> HealthState.FAILING
            lastRequestMs == 0L                            -> HealthState.UNKNOWN
            // A request is out, but no response has been recorded yet.
            lastSuccessMs == 0L && failures == 0           -> HealthState.UNKNOWN
            lastSuccessMs == 0L && failures > 0            -> HealthState.FAILING
            failures > 0                                   -> HealthState.DEGRADED
            else                                           -> HealthState.HEALTHY
        }
        // Reason recorded by the fetch callback, with a fallback per state.
        val reason = when (state) {
            HealthState.HEALTHY    -> "ok"
            HealthState.DEGRADED   -> statusReason ?: "degraded"
            HealthState.FAILING    -> statusReason ?: "failing"
            // UNKNOWN ignores any recorded statusReason.
            HealthState.UNKNOWN    -> "first_load_pending"
        }
        return RendererHealth(
            status = state,
            reason = reason,
            lastSuccessAtMs = lastSuccessMs,
            lastAttemptAtMs = lastRequestMs,
            consecutiveFailures = failures,
            extras = buildMap<String, String> {
                put("zoneType", "rss")
                put("itemsLoaded", itemsLoaded.toString())
                // Must match the refresh delay posted in attach().
                put("refreshMs", "600000")
                // Configured feed URL, when set.
                config.feedUrl?.let { put("feedUrl", it) }
            },
        )
    }

    override fun attach() {
        // Calling attach() again does nothing, and a released zone never reattaches.
        if (attached || released) return
        val cfg = config.config

        // A missing or unparseable color falls back to the default.
        val bgColor   = parseColorOr(Color.parseColor("#0a0f1e"), cfg["bgColor"] as? String)
        val accent    = parseColorOr(Color.parseColor("#4ade80"), cfg["accentColor"] as? String)
        val labelTxt  = cfg["label"] as? String ?: "LIVE FEED"
        // A value that is not a Boolean, such as the string "false", is ignored and leaves the
        // default true.
        val showImages = cfg["showImages"] as? Boolean ?: true

        // Zone container
        val container = LinearLayout(activity).apply {
            layoutParams = createLayoutParams()
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(bgColor)
            elevation = config.z.toFloat()
            setPadding(12, 8, 12, 8)
        }

        // Header label
        val headerView = TextView(activity).apply {
            text = labelTxt.uppercase()
            textSize = 10f
            setTextColor(accent)
            setPadding(0, 0, 0, 6)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        container.addView(headerView)

        // Scrollable headlines list
        val scrollView = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            // A height of zero with weight 1 makes the list fill the height left below the label.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f,
            )
        }
        val headlinesList = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }
        scrollView.addView(headlinesList)
        container.addView(scrollView)

        this.header = container
        this.body   = headlinesList
        this.container.addView(container)
        this.attached = true

        // Placeholder until first fetch
        headlinesList.removeAllViews()
        repeat(3) {
            headlinesList.addView(View(activity).apply {
                setBackgroundColor(lighten(bgColor))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 56,
                ).also { it.bottomMargin = 8 }
            })
        }

        // The first fetch runs immediately. The first refresh follows after 10 × 60 × 1000 =
        // 600000 ms.
        fetchFeed(showImages)
        val r = RefreshTask(this, showImages)
        refresher = r
        handler.postDelayed(r, 10 * 60 * 1000L)
        Log.d(TAG, "RssZone attached: ${config.id}")
    }

    override fun onResume() {}
    override fun onDetach()  {}

    override fun release() {
        if (released) return
        released = true
        // Removing the pending refresh stops further fetches from being scheduled.
        refresher?.let { handler.removeCallbacks(it) }
        // Cancelling goes through FetchCallback.onFailure, which increments failureCount.
        call?.cancel()
        header?.let { container.removeView(it) }
        header   = null
        body     = null
        Log.d(TAG, "RssZone released: ${config.id}")
    }

    fun fetchFeed(showImages: Boolean) {
        val cfg = config.config
        // Lookup order is the typed feedUrl, then config "url", then config "feedUrl".
        val feedUrl = config.feedUrl
            ?: cfg["url"] as? String
            ?: cfg["feedUrl"] as? String

        // A blank URL is treated the same as a missing one.
        if (feedUrl.isNullOrBlank()) {
            // Flag the missing feed URL so healthStatus() reports FAILING.
            Log.w(TAG, "RssZone ${config.id}: no feed URL")
            noFeedUrl = true
            statusReason = "no_feed_url_configured"
            lastRequestMs = System.currentTimeMillis()
            return
        }

        // Any Number is accepted, and fractions are truncated, so 6.9 becomes 6.
        val maxItems = (cfg["maxItems"] as? Number)?.toInt() ?: 6
        val color    = parseColorOr(Color.WHITE, cfg["color"] as? String)
        val bgColor  = parseColorOr(Color.parseColor("#0a0f1e"), cfg["bgColor"] as? String)
        val accent   = parseColorOr(Color.parseColor("#4ade80"), cfg["accentColor"] as? String)

        // A URL that already targets the enrich endpoint is used as is. Any other URL is
        // percent-encoded into the url parameter, so its own ? and & stay inside that one value.
        val enrichUrl = if (feedUrl.contains("/api/rss-enrich")) feedUrl
            else "${BACKEND_BASE_URL.trimEnd('/')}/api/rss-enrich?url=${Uri.encode(feedUrl)}"

        val req = Request.Builder().url(enrichUrl).build()

        // Cancelling first stops two responses from racing to update the same zone.
        call?.cancel()
        call = client.newCall(req)
        // This is set before enqueue, so healthStatus() moves past the first UNKNOWN branch.
        lastRequestMs = System.currentTimeMillis()
        call?.enqueue(
            FetchCallback(
                this,
                maxItems,
                color,
                bgColor,
                accent,
                showImages,
            )
        )
    }

    companion object {
        private const val TAG = "RssZone"
        private val BACKEND_BASE_URL get() = com.jaltevia.signage.Constants.BASE_URL

        // Brightens each RGB channel by 40, capped at 255; alpha is kept.
        @JvmStatic
        fun lighten(color: Int): Int {
            val alpha = Color.alpha(color)
            // For example, #0a0f1e has channels 10, 15, 30 and becomes 50, 55, 70.
            val red   = (Color.red(color) + 40).coerceAtMost(255)
            val green = (Color.green(color) + 40).coerceAtMost(255)
            val blue  = (Color.blue(color) + 40).coerceAtMost(255)
            return Color.argb(alpha, red, green, blue)
        }

        /**
         * parseColor throws on an unknown format, and that case returns the fallback.
         */
        @JvmStatic
        fun parseColorOr(fallback: Int, value: String?): Int {
            if (!value.isNullOrBlank()) {
                try {
                    return Color.parseColor(value)
                } catch (e: Exception) {
                    // Unparseable color: keep the fallback.
                }
            }
            return fallback
        }
    }
}
