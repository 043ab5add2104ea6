/*
 * Full-screen emergency view, built in code and hidden at first: a centred column holds a large
 * title and a body line, and a small severity badge sits in the top-end corner. showOverride fills
 * these from an Override record and colours the background and all three texts. It then makes the
 * view visible, raises it over its siblings and starts an endless alpha pulse driven by
 * OverlayAnimListener. The pulse is cancelled when the view leaves the window.
 */
package com.jaltevia.signage

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * EmergencyOverlay — a full-screen overlay view that renders an emergency override message.
 *
 * Call showOverride() to show it above all other views (elevation + bringToFront).
 */
class EmergencyOverlay(activity: MainActivity) : FrameLayout(activity) {

    private val titleView: TextView
    private val bodyView: TextView
    private val severityLabel: TextView
    private val pulseAnimator: ValueAnimator

    private val LOG_TAG = "EmergencyOverlay"

    init {
        // GONE rather than INVISIBLE, so the overlay takes no layout space until showOverride
        // runs.
        visibility = View.GONE

        // Severity badge in the top-end corner
        severityLabel = TextView(activity).apply {
            textSize = 11f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6))
            // Translucent black behind the badge, so it stays readable on whatever background
            // colour the override supplies.
            setBackgroundColor(Color.parseColor("#33000000"))
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                gravity    = Gravity.TOP or Gravity.END
                topMargin  = dpToPx(20)
                rightMargin = dpToPx(20)
            }
        }

        titleView = TextView(activity).apply {
            textSize = 52f
            typeface = Typeface.DEFAULT_BOLD
            gravity  = Gravity.CENTER
            setPadding(dpToPx(40), 0, dpToPx(40), dpToPx(16))
        }

        bodyView = TextView(activity).apply {
            textSize  = 26f
            gravity   = Gravity.CENTER
            setPadding(dpToPx(60), 0, dpToPx(60), 0)
        }

        // Container to centre the content
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity     = Gravity.CENTER
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            addView(titleView)
            addView(bodyView)
        }
        // FrameLayout draws children in the order they were added, so adding the badge after the
        // full-size container keeps it drawn on top of the centred text.
        addView(container)
        addView(severityLabel)

        // Pulsing animation on the overlay (1.0 → 0.82 → 1.0 over 2 s)
        pulseAnimator = ValueAnimator.ofFloat(1f, 0.82f, 1f).apply {
            duration    = 2000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener(OverlayAnimListener(this@EmergencyOverlay, 0))
        }
    }

    private fun parseColorOr(hex: String, fallback: String): Int {
        return try {
            // Accepts colours with or without a leading hash: "dc2626" becomes "#dc2626".
            // Surrounding whitespace is trimmed first.
            val cleaned = hex.trim().let { if (it.startsWith("#")) it else "#$it" }
            Color.parseColor(cleaned)
        } catch (e: Exception) {
            Log.w(LOG_TAG, "Invalid color '$hex', using fallback '$fallback'")
            // The fallback is parsed outside the try, so it must itself be a valid colour string.
            // Both callers pass literal hex values.
            Color.parseColor(fallback)
        }
    }

    fun showOverride(override: Override) {
        val bg = parseColorOr(override.bgColor, "#dc2626")
        val fg = parseColorOr(override.textColor, "#ffffff")

        setBackgroundColor(bg)
        titleView.setTextColor(fg)
        titleView.text = override.title

        bodyView.setTextColor(fg)
        bodyView.text = override.message

        // Only 3 and 2 are named. Any other priority, such as 0, 1 or 4, shows the INFO badge.
        val severityText = when (override.priority) {
            3    -> "CRITICAL — Emergency Override"
            2    -> "WARNING — Emergency Override"
            else -> "INFO — Emergency Override"
        }
        severityLabel.text = severityText
        severityLabel.setTextColor(fg)

        // Show the overlay and bring to front
        visibility = View.VISIBLE
        // Elevation lifts the overlay above siblings with lower elevation, and bringToFront also
        // moves it to the end of its parent's drawing order.
        elevation  = 1000f
        bringToFront()

        pulseAnimator.start()
        Log.w(LOG_TAG, "Overlay shown: priority=${override.priority} title='${override.title}'")
    }

    /** The endless pulse ends with the screen, so it holds neither the overlay nor the activity. */
    override fun onDetachedFromWindow() {
        pulseAnimator.cancel()
        super.onDetachedFromWindow()
    }

    private fun dpToPx(dp: Int): Int {
        // Truncates toward zero: at density 1.5, 13 dp gives 19.5 and becomes 19 px.
        return (dp * resources.displayMetrics.density).toInt()
    }
}
