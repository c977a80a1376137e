/*
 * Turns fling gestures on a view into swipe callbacks for right, left, up and down. onTouch passes
 * each event to a GestureDetector, whose listener compares the fling's start and end points.
 * Subclasses must implement the horizontal swipes, while the vertical ones do nothing by default.
 */
package ads2;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class SwipeTouchListener implements View.OnTouchListener {

    private final android.view.GestureDetector detector;

    public SwipeTouchListener(Context context) {
        detector = new android.view.GestureDetector(context.getApplicationContext(), new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {

        if (ev == null)
            return false;

        // performClick runs on each finger release, so the view's click listener still fires while
        // this listener receives its touches.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            v.performClick();
        }

        return detector.onTouchEvent(ev);
    }

    public abstract void onSwipeRight();

    public abstract void onSwipeLeft();

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    private final class GestureListener extends android.view.GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Without a start event there is no distance to measure, so the fling is ignored.
            if (e1 == null) return false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The axis with the larger movement decides the direction. Example: a fling moving
                // 200 px right and 50 px up at 300 px/s horizontally passes both thresholds (180
                // and 150) and calls onSwipeRight.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
            // Returns false in every case, so the detector reports the fling to onTouch as
            // unhandled.
            return false;
        }
    }

    private static final int SWIPE_DISTANCE_THRESHOLD = 180;
    private static final int SWIPE_VELOCITY_THRESHOLD = 150;
}
