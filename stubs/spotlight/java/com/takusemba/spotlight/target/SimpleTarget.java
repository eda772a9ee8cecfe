// Stand-in for com.takusemba.spotlight 1.x (the library cannot be had here): one coach-mark target.
package com.takusemba.spotlight.target;

import android.app.Activity;
import android.graphics.PointF;
import android.view.View;

import com.takusemba.spotlight.shape.Shape;

public class SimpleTarget {
    private final PointF point;
    private final Shape shape;
    private final CharSequence description;

    private SimpleTarget(PointF point, Shape shape, CharSequence description) {
        this.point = point;
        this.shape = shape;
        this.description = description;
    }

    public PointF getPoint() { return point; }

    public Shape getShape() { return shape; }

    public CharSequence getDescription() { return description; }

    public static class Builder {
        private PointF point = new PointF();
        private Shape shape;
        private CharSequence description;

        /**
         * The activity is ignored in this stub, unlike the Spotlight library, which uses it to
         * inflate the target's overlay view; here a target only holds point, shape and
         * description.
         */
        public Builder(Activity activity) { }

        /** The centre of the view, in window coordinates. */
        public Builder setPoint(View view) {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            return setPoint(location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f);
        }

        public Builder setPoint(float x, float y) {
            point = new PointF(x, y);
            return this;
        }

        public Builder setShape(Shape shape) {
            this.shape = shape;
            return this;
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public SimpleTarget build() { return new SimpleTarget(point, shape, description); }
    }
}
