/*
 * Turns each animation frame into a view change: kind 0 sets an EmergencyOverlay's alpha, and any
 * other kind moves a MarqueeView's text.
 */
package com.jaltevia.signage

import android.animation.ValueAnimator
import app.zone.MarqueeView

class OverlayAnimListener(
    private val target: android.view.View,
    private val kind: Int
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (kind) {
            0 -> {
                val view = target as EmergencyOverlay
                view.alpha = animation.animatedValue as Float
            }
            else -> {
                val marqueeView = target as MarqueeView
                val value = animation.animatedValue as Float
                // In reverse the offset is the value minus textWidth. Otherwise it is width minus
                // the value, so a width of 1000 and a value of 300 give 700.
                marqueeView.scrollOffset = if (marqueeView.reverse) {
                    -marqueeView.textWidth + value
                } else {
                    marqueeView.width - value
                }
                marqueeView.invalidate()
            }
        }
    }
}
