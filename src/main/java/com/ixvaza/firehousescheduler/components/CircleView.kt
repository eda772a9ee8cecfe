/*
 * Draws one filled, anti-aliased circle centered in the view in circleColor, which comes from the
 * circleColor XML attribute (white when absent) or from code; each assignment triggers a redraw.
 */
package com.ixvaza.firehousescheduler.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.ixvaza.firehousescheduler.R
import kotlin.math.min

class CircleView : View {
    var circleColor: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attributes: AttributeSet?) : super(context, attributes) {
        val styledAttributes = context.theme.obtainStyledAttributes(attributes, R.styleable.CircleView, 0, 0)

        try{
            circleColor = styledAttributes.getColor(R.styleable.CircleView_circleColor, Color.WHITE)
        } finally {
            styledAttributes.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Using the shorter side keeps the circle inside the view: a 200x120 view gives radius 60
        // centered at (100, 60).
        val radius = min(width, height) / 2f

        val circlePaint = Paint()
        circlePaint.flags = Paint.ANTI_ALIAS_FLAG
        circlePaint.color = circleColor
        canvas.drawCircle(cx, cy, radius, circlePaint)

        super.onDraw(canvas)
    }
}
