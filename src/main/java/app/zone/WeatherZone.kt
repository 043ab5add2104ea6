/*
 * Shows a weather panel (temperature, status line and location) inside the shared container and
 * keeps it current by polling a weather proxy over HTTP. attach() builds the views, adds them to
 * the container, fetches once at once and then starts a self-rescheduling 30-minute refresh on the
 * main-thread handler. fetchWeather() runs OkHttp asynchronously and posts each result back to
 * that handler, which updates the views and the failure count and timestamps that healthStatus()
 * reads. release() sets the released flag, stops the refresh, cancels the in-flight call and
 * removes the views, and every posted callback checks that flag first.
 */
package app.zone

import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.health.HealthState
import app.health.RendererHealth
import app.manifest.ManifestZone
import com.jaltevia.signage.MainActivity
import com.jaltevia.signage.network.HttpClientProvider
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt

// Weather display zone with temperature, status line and location
class WeatherZone(
    activity: MainActivity,
    container: FrameLayout,
    config: ManifestZone
) : BaseZone(activity, container, config) {

    private var layout: LinearLayout? = null
    private var temperatureView: TextView? = null
    private var loadingView: TextView? = null

    /**
     * Runs on the main looper, so the refresh task and every posted fetch result touch the views
     * on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    private var refreshTask: Runnable? = null
    /**
     * The in-flight request: fetchWeather() cancels it before starting a new one, and release()
     * cancels it too.
     */
    private var currentCall: Call? = null
    // Derived from the shared client with 10 s connect/read timeouts.
    private val httpClient: OkHttpClient = HttpClientProvider.get(activity)
        .newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    // Consecutive fetch failures; healthStatus() reports DEGRADED or FAILING
    // while it is above zero.
    private val failureCount = AtomicInteger(0)

    // Health telemetry for healthStatus().
    @Volatile private var lastRequestAtMs: Long = 0L
    @Volatile private var lastSuccessAtMs: Long = 0L
    @Volatile private var lastErrorReason: String? = null

    /**
     * released is checked before attached because release() never clears attached. A success
     * followed by one failure gives DEGRADED, with the failure's message as the reason.
     */
    override fun healthStatus(): RendererHealth {
        if (released) return RendererHealth(HealthState.UNKNOWN, "released")
        if (!attached) return RendererHealth(HealthState.UNKNOWN, "not_attached")

        val failures = failureCount.get()
        val state = when {
            // No fetch has been started yet.
            lastRequestAtMs == 0L -> HealthState.UNKNOWN
            // A request has started, but no success or failure has arrived yet.
            lastSuccessAtMs == 0L && failures == 0 -> HealthState.UNKNOWN
            lastSuccessAtMs == 0L && failures > 0 -> HealthState.FAILING
            failures > 0 -> HealthState.DEGRADED
            else -> HealthState.HEALTHY
        }
        val reason = when (state) {
            HealthState.HEALTHY -> "ok"
            HealthState.DEGRADED -> lastErrorReason ?: "degraded"
            HealthState.FAILING -> lastErrorReason ?: "failing"
            // Every UNKNOWN case that reaches here is a first request that is still pending.
            HealthState.UNKNOWN -> "first_load_pending"
        }
        return RendererHealth(
            status = state,
            reason = reason,
            lastSuccessAtMs = lastSuccessAtMs,
            lastAttemptAtMs = lastRequestAtMs,
            consecutiveFailures = failures,
            extras = buildMap<String, String> {
                put("zoneType", "weather")
                // 30 * 60 * 1000 = 1800000, the delay that attach() schedules.
                put("refreshMs", "1800000")
            }
        )
    }

    override fun attach() {
        // Makes repeated calls do nothing, and stops a released zone from being attached again.
        if (attached || released) return
        val config = this.config.config

        // Background and text colours, falling back to the defaults when missing or invalid
        val bgColorStr = config["bgColor"] as? String
        // Color.parseColor throws on strings it cannot read, so a bad value falls back to the
        // default, just as a missing one does.
        val bgColor = if (!bgColorStr.isNullOrBlank()) {
            try { Color.parseColor(bgColorStr) } catch (e: Exception) { Color.parseColor("#0a0f23") }
        } else {
            Color.parseColor("#0a0f23")
        }

        val textColorStr = config["color"] as? String
        val textColor = if (!textColorStr.isNullOrBlank()) {
            try { Color.parseColor(textColorStr) } catch (e: Exception) { Color.WHITE }
        } else {
            Color.WHITE
        }

        // Used only for display; the fetch uses lat and lon instead.
        val location = config["location"] as? String ?: "Location"

        val container = LinearLayout(activity).apply {
            layoutParams = createLayoutParams()
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(bgColor)  // Set zone background color
            elevation = this@WeatherZone.config.z.toFloat()
            setPadding(16, 12, 16, 12)
        }

        // Temperature display
        val tempView = TextView(activity).apply {
            text = "--°"
            textSize = 36f
            setTextColor(textColor)
            this.gravity = Gravity.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        // Loading placeholder
        val loadingView = TextView(activity).apply {
            text = "Loading…"
            textSize = 14f
            // Same RGB with alpha 180 of 255, so the status line is dimmer than the temperature.
            setTextColor(textColor.let { Color.argb(180, Color.red(it), Color.green(it), Color.blue(it)) })
            this.gravity = Gravity.CENTER
        }

        // Location display
        val locationView = TextView(activity).apply {
            text = location
            textSize = 11f
            // Alpha 140 dims the location more than the status line.
            setTextColor(textColor.let { Color.argb(140, Color.red(it), Color.green(it), Color.blue(it)) })
            this.gravity = Gravity.CENTER
        }

        container.addView(tempView)
        container.addView(loadingView)
        container.addView(locationView)

        this.layout = container
        this.temperatureView = tempView
        this.loadingView = loadingView

        // this.container is the parent FrameLayout from BaseZone; the local container is the new
        // LinearLayout.
        this.container.addView(container)
        attached = true

        fetchWeather()

        // After each run the task posts itself again, so it fetches every 30 minutes until
        // released. The released check ends the chain if a post is already queued.
        refreshTask = Runnable {
            if (released) return@Runnable
            fetchWeather()
            refreshTask?.let { handler.postDelayed(it, 30 * 60 * 1000L) }
        }
        // The first repeat waits a full interval because a fetch has just run above.
        handler.postDelayed(refreshTask!!, 30 * 60 * 1000L) // 30 minutes

        Log.d("WeatherZone", "WeatherZone attached: ${this.config.id} location='$location'")
    }

    /** DeferredAction 8's name for [released]. */
    val stopped: Boolean get() = released

    override fun release() {
        if (released) return
        // Set first so that fetch results posted later see it and return without touching the
        // views.
        released = true

        refreshTask?.let { handler.removeCallbacks(it) }
        currentCall?.cancel()

        layout?.let { container.removeView(it) }
        layout = null

        Log.d("WeatherZone", "WeatherZone released: ${config.id}")
    }

    fun fetchWeather() {
        val config = this.config.config
        // Any Number in the config is accepted; a missing or non-numeric value falls back to the
        // default.
        val lat = (config["lat"] as? Number)?.toDouble() ?: 25.2048
        val lon = (config["lon"] as? Number)?.toDouble() ?: 55.2708
        val unit = (config["unit"] as? String) ?: "C"

        val baseUrl = com.jaltevia.signage.Constants.BASE_URL
        // Strips every trailing slash, so a base ending in "/" does not give "//api" in the path.
        val normalizedBase = baseUrl.trimEnd('/')
        val url = "$normalizedBase/api/proxy/weather?lat=$lat&lon=$lon&unit=$unit"

        // Keeps at most one request from this zone in flight.
        currentCall?.cancel()

        val request = Request.Builder().url(url).build()
        currentCall = httpClient.newCall(request)
        // Set before enqueue, so healthStatus() leaves its first UNKNOWN branch at once.
        lastRequestAtMs = System.currentTimeMillis()

        currentCall?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp calls back on a background thread, so the update is posted to the main
                // handler.
                handler.post {
                    if (released) return@post
                    // The first failure gives 1 and shows the marker; the second gives 2, clears
                    // the line and logs the warning.
                    val failures = failureCount.incrementAndGet()
                    // The first failure shows a small warning marker; later ones clear the line.
                    loadingView?.text = if (failures == 1) "⚠️" else ""
                    lastErrorReason = e.message ?: "fetch_failed"
                    if (failures >= 2) {
                        Log.w(
                            "WeatherZone",
                            "WeatherZone degraded: ${this@WeatherZone.config.id} ($failures consecutive failures)"
                        )
                    }
                    Log.e("WeatherZone", "Weather fetch failed (${this@WeatherZone.config.id}): ${e.message}")
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the background thread. A null body returns before anything
                // is posted, so the counters stay as they were.
                val body = response.body?.string() ?: return
                handler.post {
                    if (released) return@post
                    try {
                        // An error status or an answer without a "current" object is a failed fetch.
                        if (!response.isSuccessful) throw IOException("http_${response.code}")
                        val json = JSONObject(body)
                        val current = json.optJSONObject("current")
                        if (current != null) {
                            // A missing or non-numeric temperature leaves the old text but still
                            // counts as a success. 21.5 rounds to 22.
                            val temp = current.optDouble("temperature", Double.NaN)
                            if (!temp.isNaN()) {
                                temperatureView?.text = "${temp.roundToInt()}°"
                            }
                            loadingView?.text = ""
                            // Back to zero, so healthStatus() reports HEALTHY again.
                            failureCount.set(0)
                            lastSuccessAtMs = System.currentTimeMillis()
                            lastErrorReason = null
                            Log.d("WeatherZone", "Weather updated: ${this@WeatherZone.config.id} temp=${temp}")
                        } else throw org.json.JSONException("no_current")
                    } catch (e: Exception) {
                        // Parse errors count as failures, as a failed request does, and are logged.
                        failureCount.incrementAndGet()
                        lastErrorReason = e.message ?: "parse_error"
                        Log.e("WeatherZone", "Weather parse error (${this@WeatherZone.config.id}): ${e.message}")
                    }
                }
            }
        })
    }
}
