/*
 * Supplies the Spotlight library with a rounded-rectangle shape that is centered on a target point
 * and scaled by an animation value. getWidth and getHeight report the full size truncated to whole
 * pixels.
 */
package com.ixvaza.firehousescheduler.spotlight

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF

import com.takusemba.spotlight.shape.Shape

class RoundedRectangle(
        private val width: Float, private val height: Float,
        private val xRadius: Float, private val yRadius: Float
) : Shape {

        override fun getWidth(): Int { return width.toInt() }

    override fun getHeight(): Int { return height.toInt() }

    override fun draw(canvas: Canvas?, point: PointF?, value: Float, paint: Paint?) {
        // With a null paint nothing is drawn. With a paint, canvas and point must be non-null or
        // the !! throws.
        if (paint != null) {
            // Half-extents grow with value: width 200 at value 0.5 gives 50 on each side of
            // point.x, so the rectangle is 100 wide.
            val widthOffset = width / 2f * value
            val heightOffset = height / 2f * value
            canvas!!.drawRoundRect(
                    RectF(
                            point!!.x - widthOffset, point.y - heightOffset,
                            point.x + widthOffset, point.y + heightOffset
                    ),
                    xRadius, yRadius, paint
            )
        }
    }

}
