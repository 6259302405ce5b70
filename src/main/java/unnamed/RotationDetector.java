/*
 * Tracks two touch pointers and reports the angle between the line joining them now and the same
 * line when the second pointer went down. Pointer ids are kept across events, so positions are
 * looked up by id, not by index. Each POINTER_DOWN sets a new baseline, each MOVE with two tracked
 * pointers updates rotation and notifies the listener, and lifting or cancelling ends the gesture.
 */
package unnamed;

import android.view.MotionEvent;

/**
 * This detector registers rotation event, given pair of pointers
 */
public class RotationDetector {
    private RotationListener listener;
    /**
     * Degrees in [-180, 180], measured from the gesture's baseline rather than from the previous
     * move.
     */
    private float rotation;

    public float getRotation() {
        return rotation;
    }

    public RotationDetector(RotationListener listener) {
        this.listener = listener;
        pointerId1 = INVALID_POINTER_ID;
        pointerId2 = INVALID_POINTER_ID;
    }

    private static final int INVALID_POINTER_ID = -1;
    private float downX1, downY1, downX2, downY2;
    private int pointerId1, pointerId2;

    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Save the ID of the pointer
                pointerId1 = ev.getPointerId(ev.getActionIndex());
                break;
            }

            // A new second pointer records both pointers' current positions as the baseline; with
            // a third finger, the newest one replaces the second and the baseline restarts.
            case MotionEvent.ACTION_POINTER_DOWN: {
                pointerId2 = ev.getPointerId(ev.getActionIndex());
                downX1 = ev.getX(ev.findPointerIndex(pointerId1));
                downY1 = ev.getY(ev.findPointerIndex(pointerId1));
                downX2 = ev.getX(ev.findPointerIndex(pointerId2));
                downY2 = ev.getY(ev.findPointerIndex(pointerId2));
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Rotation is computed only while both ids are tracked, so one finger moving on
                // its own does nothing.
                if (pointerId1 != INVALID_POINTER_ID && pointerId2 != INVALID_POINTER_ID) {
                    final float x1 = ev.getX(ev.findPointerIndex(pointerId1));
                    final float y1 = ev.getY(ev.findPointerIndex(pointerId1));
                    final float x2 = ev.getX(ev.findPointerIndex(pointerId2));
                    final float y2 = ev.getY(ev.findPointerIndex(pointerId2));

                    this.rotation = angleBetween(this.downX2, this.downY2, this.downX1, this.downY1, x2, y2, x1, y1);
                    if (listener != null) {
                        // onRotationChanging is called before onRotate on each update.
                        listener.onRotationChanging(this);
                        listener.onRotate(this);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                pointerId1 = INVALID_POINTER_ID;
                listener.onRotationEnd(this);
                break;
            }

            // Lifting any extra finger clears the second ID, pausing rotation until the next
            // POINTER_DOWN. If the first finger lifts, the second one becomes the first.
            case MotionEvent.ACTION_POINTER_UP: {
                if (ev.getPointerId(ev.getActionIndex()) == pointerId1)
                    pointerId1 = pointerId2;
                pointerId2 = INVALID_POINTER_ID;
                listener.onRotationEnd(this);
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                pointerId1 = INVALID_POINTER_ID;
                pointerId2 = INVALID_POINTER_ID;
                listener.onRotationEnd(this);
                break;
            }
        }
        return true;
    }

    /**
     * Returns the angle of the first segment minus that of the second, wrapped into [-180, 180].
     * The baseline line is passed first, so a baseline pointing right and a current line pointing
     * down, in screen coordinates where y grows downward, gives 0 - 90 = -90.
     */
    private float angleBetween(float x1st, float y1st, float x1end, float y1end, float x2st, float y2st, float x2end, float y2end) {
        float angle1 = (float) Math.atan2((y1st - y1end), (x1st - x1end));
        float angle2 = (float) Math.atan2((y2st - y2end), (x2st - x2end));
        float angle = ((float) Math.toDegrees(angle1 - angle2)) % 360;
        if (angle < -180.f) angle += 360.0f;
        if (angle > 180.f) angle -= 360.0f;
        return angle;
    }

    public static interface RotationListener {
        void onRotate(RotationDetector detector);
        void onRotationChanging(RotationDetector detector);
        void onRotationEnd(RotationDetector detector);
    }
}
