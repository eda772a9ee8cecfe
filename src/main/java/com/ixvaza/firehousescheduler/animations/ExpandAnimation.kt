/*
 * Animates a view's LinearLayout weight from a start value to an end value, so the view grows or
 * shrinks within its parent.
 */
package com.ixvaza.firehousescheduler.animations

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.LinearLayout

class ExpandAnimation(private val startWeight: Float, endWeight: Float, private val contentView: View)
    : Animation() {

    private val deltaWeight = endWeight - startWeight

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // The view's layoutParams must be LinearLayout.LayoutParams, or this cast throws. For
        // example, start 0 and end 2 at time 0.5 gives a weight of 1.
        contentView.layoutParams = (contentView.layoutParams as LinearLayout.LayoutParams).apply {
            weight = startWeight + deltaWeight * interpolatedTime
        }
    }

    /**
     * Tells the framework that the view's size changes during the animation.
     */
    override fun willChangeBounds(): Boolean {
        return true
    }
}
