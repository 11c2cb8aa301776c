/*
 * Feeds every touch to a GestureDetector. Its fling handler picks the axis with the larger
 * movement and calls one of four overridable no-op methods. It does so only when both the distance
 * and the velocity on that axis reach 100. Subclasses override only the directions they need.
 */
package gestures;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns flings into swipe callbacks. Touches are never consumed, so clicks, long presses and
 * scrolling of the view still work.
 */
public class SwipeTouchListener implements View.OnTouchListener {

    private static final int MIN_DISTANCE = 100;
    private static final int MIN_VELOCITY = 100;

    private final GestureDetector detector;

    public SwipeTouchListener(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The detector can report a fling without a down event, and then no movement can
                // be measured.
                if (e1 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // The larger movement decides the axis, and a tie goes to the vertical branch.
                if (Math.abs(dx) > Math.abs(dy)) {
                    // Distances are in pixels and velocities in pixels per second. For example, dx
                    // 150, dy 40 and velocityX 300 make a right swipe, while dx -80 is too short
                    // and is ignored.
                    if (Math.abs(dx) < MIN_DISTANCE || Math.abs(velocityX) < MIN_VELOCITY) {
                        return false;
                    }
                    if (dx > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                } else {
                    if (Math.abs(dy) < MIN_DISTANCE || Math.abs(velocityY) < MIN_VELOCITY) {
                        return false;
                    }
                    if (dy > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                }
                // The fling is reported as handled, though onTouch ignores the detector's result.
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        detector.onTouchEvent(event);
        return false;
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }
}
