/*
 * Feeds touch sequences built by Maps.event into a RotationDetector. Each test checks the angle it
 * reports and the order of its listener callbacks, which are recorded as strings in calls. The
 * cases cover a plain two-finger turn, a finger taking over after another lifts, an angle change
 * past 180 degrees, and a cancel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Maps.pointer;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RotationDetectorTest {

    private final List<String> calls = new ArrayList<>();
    private final RotationDetector detector = new RotationDetector(new RotationDetector.RotationListener() {
        // Rounding lets "rotate -90" match despite float error.
        public void onRotate(RotationDetector d) { calls.add("rotate " + Math.round(d.getRotation())); }
        public void onRotationChanging(RotationDetector d) { calls.add("changing"); }
        public void onRotationEnd(RotationDetector d) { calls.add("end"); }
    });

    private void touch(int action, float... xy) {
        detector.onTouchEvent(Maps.event(0, 0, action, xy));
    }

    @Test
    public void measuresATwoFingerTurn() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 100, 100, 200, 100);
        // The second finger swings from the right of the first to below it.
        touch(MotionEvent.ACTION_MOVE, 100, 100, 100, 200);
        // Measured from the first finger, the second moves from angle 0 to +90 in y-down screen
        // coordinates; the detector reports this as -90.
        assertEquals(-90f, detector.getRotation(), 1e-3f);
        touch(pointer(MotionEvent.ACTION_POINTER_UP, 1), 100, 100, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 100);

        // Both the pointer-up and the final up produce an "end".
        assertEquals(List.of("changing", "rotate -90", "end", "end"), calls);
    }

    @Test
    public void theSecondFingerTakesOverWhenTheFirstLifts() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 100, 100, 200, 100);
        touch(pointer(MotionEvent.ACTION_POINTER_UP, 0), 100, 100, 200, 100);
        // A new finger comes down with the freed id 0, to the right of the remaining one.
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 0), 300, 100, 200, 100);
        touch(MotionEvent.ACTION_MOVE, 200, 200, 200, 100);
        assertEquals(-90f, detector.getRotation(), 1e-3f);
    }

    @Test
    public void wrapsTheAngleIntoHalfTurns() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 100, 100, 0, 110);
        // From just below the left to just above it: a raw difference past 180 degrees.
        touch(MotionEvent.ACTION_MOVE, 100, 100, 0, 90);
        // The vector from the first finger goes from (-100, 10), about 174.29 degrees, to (-100,
        // -10), about -174.29 degrees. That raw change of 348.58 wraps to 11.42, which comes back
        // with the same sign flip as -11.42.
        assertEquals(-11.42f, detector.getRotation(), 0.01f);
    }

    @Test
    public void moveAfterCancelDoesNotRotate() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 100, 100, 200, 100);
        touch(MotionEvent.ACTION_CANCEL, 100, 100, 200, 100);
        touch(MotionEvent.ACTION_MOVE, 100, 100, 100, 200);

        assertEquals(0f, detector.getRotation(), 0f);
        // After the cancel, the move adds no "changing" or "rotate" calls, and the angle stays 0.
        assertEquals(List.of("end"), calls);
    }
}
