// Stand-in for com.takusemba.spotlight 1.x (the library cannot be had here): shows coach marks one target at a
// time in an overlay over the activity's window; a touch moves to the next target and closes after the last.
package com.takusemba.spotlight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.takusemba.spotlight.target.SimpleTarget;

import java.util.ArrayList;
import java.util.List;

public class Spotlight {
    private final Activity activity;
    private final List<SimpleTarget> targets = new ArrayList<>();
    private int overlayColor = 0x60000000;
    private boolean closedOnTouchedOutside;

    private Spotlight(Activity activity) { this.activity = activity; }

    public static Spotlight with(Activity activity) { return new Spotlight(activity); }

    public <T extends SimpleTarget> Spotlight setTargets(List<T> targets) {
        this.targets.clear();
        this.targets.addAll(targets);
        return this;
    }

    /** overlayColor is a colour resource id. */
    public Spotlight setOverlayColor(int overlayColor) {
        this.overlayColor = activity.getResources().getColor(overlayColor, activity.getTheme());
        return this;
    }

    public Spotlight setClosedOnTouchedOutside(boolean closedOnTouchedOutside) {
        this.closedOnTouchedOutside = closedOnTouchedOutside;
        return this;
    }

    public void start() {
        if (targets.isEmpty()) return;
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(new Overlay(activity), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private class Overlay extends FrameLayout {
        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextView descriptionView;
        private int index;

        Overlay(Context context) {
            super(context);
            setWillNotDraw(false);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            descriptionView = new TextView(context);
            descriptionView.setTextColor(Color.WHITE);
            addView(descriptionView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            showTarget();
        }

        /** Puts the description below the target's shape, or above it when the target is in the lower half. */
        private void showTarget() {
            SimpleTarget target = targets.get(index);
            descriptionView.setText(target.getDescription());
            float halfHeight = target.getShape() == null ? 0 : target.getShape().getHeight() / 2f;
            LayoutParams params = (LayoutParams) descriptionView.getLayoutParams();
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            boolean below = target.getPoint().y < screenHeight / 2f;
            params.gravity = below ? android.view.Gravity.TOP : android.view.Gravity.BOTTOM;
            params.topMargin = below ? (int) (target.getPoint().y + halfHeight) : 0;
            params.bottomMargin = below ? 0 : (int) (screenHeight - target.getPoint().y + halfHeight);
            descriptionView.setLayoutParams(params);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(overlayColor);
            SimpleTarget target = targets.get(index);
            // Draws the shape at full size right away by passing a fixed progress of 1f, whereas
            // the library's overlay animates each target's shape in and out over its set duration.
            if (target.getShape() != null) target.getShape().draw(canvas, target.getPoint(), 1f, clearPaint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (closedOnTouchedOutside && event.getAction() == MotionEvent.ACTION_UP) {
                if (++index < targets.size()) showTarget();
                else ((ViewGroup) getParent()).removeView(this);
            }
            return true;
        }
    }
}
