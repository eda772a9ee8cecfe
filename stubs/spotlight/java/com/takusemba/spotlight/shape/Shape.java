// Stand-in for com.takusemba.spotlight 1.x (the library cannot be had here): the shape a coach mark highlights.
package com.takusemba.spotlight.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public interface Shape {
    /** Draws the shape centred on point, scaled by value (0..1). */
    void draw(Canvas canvas, PointF point, float value, Paint paint);

    int getHeight();

    int getWidth();
}
