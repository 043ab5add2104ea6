package app.zone

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import com.jaltevia.signage.MainActivity

class MarqueeView(
    activity: MainActivity,
    private val text: String,
    // Scroll speed in px/s.
    @JvmField val speed: Float,
    val reverse: Boolean,
    textColor: Int,
    backgroundColor: Int,
    // Text size at a 1920-px reference width; scaled to the view's width.
    private val sizeRatio: Float,
    label: String,
    labelBackgroundColor: Int,
    elevation: Int,
) : View(activity) {

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        typeface = Typeface.DEFAULT
    }
    private val bgPaint = Paint().apply { color = backgroundColor }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
    }
    private val labelBgPaint = Paint().apply { color = labelBackgroundColor }

    private val label: String = label
    var scrollOffset = 0f
    @JvmField var textWidth = 0f
    @JvmField var animator: ValueAnimator? = null
    @JvmField var paused = false

    init {
        setLayerType(LAYER_TYPE_HARDWARE, null)
        this.elevation = elevation.toFloat()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Text and label scale with the view width against a 1920-px
        // reference, with a floor of 8px.
        val px = (sizeRatio * w / 1920f).coerceAtLeast(8f)
        textPaint.textSize = px
        labelPaint.textSize = px
        textWidth = textPaint.measureText(text)
        // A reverse scroll starts with the text fully left of the view. A normal scroll starts at
        // the right edge.
        scrollOffset = if (reverse) -textWidth else w.toFloat()
        // The animator is built before layout, when the width is still 0 (so it has already
        // ended): it restarts over the laid-out distance, unless onDetach paused it.
        animator?.let {
            val distance = w + textWidth
            it.cancel()
            it.setFloatValues(0f, distance)
            it.duration = (distance / speed.coerceAtLeast(1f) * 1000L).toLong()
            it.currentPlayTime = 0L
            if (!paused) it.start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Background
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

        val startX = if (!label.isBlank()) {
            val labelW = labelPaint.measureText(label)
            val pad = 12f
            canvas.drawRect(0f, 0f, labelW + pad * 2, height.toFloat(), labelBgPaint)
            // ascent is negative, so subtracting half of ascent + descent moves the baseline down
            // and centres the glyphs vertically.
            val baseline = height / 2f - (labelPaint.ascent() + labelPaint.descent()) / 2f
            canvas.drawText(label, pad, baseline, labelPaint)
            labelW + pad * 2
        } else 0f

        val textY = height / 2f - (textPaint.ascent() + textPaint.descent()) / 2f
        // The scroll offset is measured from the right edge of the label box, or from zero when
        // there is no label.
        canvas.drawText(text, scrollOffset + startX, textY, textPaint)
    }
}
