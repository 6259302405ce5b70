/*
 * Drives MapView with synthetic touches through MapHost and checks pan, fling, pinch zoom limits,
 * two-finger rotation and disabled gestures by reading the view's matrix. Most tests only set the
 * map, without starting the loop, and read the matrix right after each touch. The fling test
 * starts the loop with show and polls the view's private scroller until it finishes.
 */
package com.zentario.jmapandroidsdk.rendering_engine;

import static unnamed.Maps.pointer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.OverScroller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewGestureTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity, view and map.
     */
    private final MapHost host = new MapHost();
    private final MapView view = host.view;

    @After
    public void stopLoop() {
        host.stop();
    }

    private float centreX() {
        // This is the screen x of the map's centre, which moves by exactly the panned distance.
        return host.toScreen(500, 500)[0];
    }

    @Test
    public void dragPansAndStopsAtTheBounds() {
        view.setCurrentMapDrawable(host.renderer);
        float start = centreX();
        host.touch(MotionEvent.ACTION_DOWN, 100, 200);
        host.touch(MotionEvent.ACTION_MOVE, 160, 200);
        // A 60-pixel drag to the right moves the map centre 60 pixels to the right.
        assertEquals(start + 60, centreX(), 0.01f);

        // A quarter of the map past its left edge is as far as it goes.
        host.touch(MotionEvent.ACTION_MOVE, 2000, 200);
        // The move to x 2000 would carry the map much further, but it stops once map x -250
        // reaches the view's left edge.
        assertEquals(0, host.toScreen(-250, 0)[0], 0.01f);
        host.touch(MotionEvent.ACTION_UP, 2000, 200);
    }

    @Test
    public void flingCarriesThePanOnByTheScrollersDistance() throws Exception {
        host.show();
        host.touch(MotionEvent.ACTION_DOWN, 100, 200);
        host.touch(MotionEvent.ACTION_MOVE, 130, 200);
        host.touch(MotionEvent.ACTION_MOVE, 160, 200);
        float afterDrag = centreX();
        host.touch(MotionEvent.ACTION_UP, 190, 200);

        // The scroller is private, so it is read through reflection, and renaming that field
        // breaks this test.
        Field field = MapView.class.getDeclaredField("scroller");
        field.setAccessible(true);
        OverScroller scroller = (OverScroller) field.get(view);
        assertTrue(host.await(() -> {
            // Each poll moves the looper clock forward 16 ms, about one frame, so the fling can
            // run to its end.
            host.idle(16);
            return scroller.isFinished();
        }));
        int distance = scroller.getFinalX() - scroller.getStartX();
        assertTrue(distance > 0);
        // The 30 pixels in the up event are not added as a drag; the only pan after the drag is
        // the scroller's travel from its start to its final x.
        assertEquals(afterDrag + distance, centreX(), 0.01f);
    }

    /**
     * Both fingers stay symmetric about x 160, so only their separation changes. For pinch(100,
     * 150), they go from 110 and 210 to 85 and 235, which is a ratio of 1.5.
     */
    private void pinch(float from, float to) {
        host.touch(MotionEvent.ACTION_DOWN, 160 - from / 2, 200);
        host.touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 160 - from / 2, 200, 160 + from / 2, 200);
        host.touch(MotionEvent.ACTION_MOVE, 160 - to / 2, 200, 160 + to / 2, 200);
        host.touch(pointer(MotionEvent.ACTION_POINTER_UP, 1), 160 - to / 2, 200, 160 + to / 2, 200);
        host.touch(MotionEvent.ACTION_UP, 160 - to / 2, 200);
    }

    @Test
    public void pinchZoomsBetweenTheFirstFitAndTheMaximum() {
        view.setCurrentMapDrawable(host.renderer);
        float fit = host.scale();

        pinch(100, 150);
        assertEquals(fit * 1.5f, host.scale(), 1e-4f);

        pinch(200, 50);
        // Shrinking the separation from 200 to 50 asks for a quarter of the scale, but it is
        // clamped at the first fit.
        assertEquals(fit, host.scale(), 1e-4f);

        view.setMaxScale(fit * 2);
        pinch(50, 200);
        // Growing the separation from 50 to 200 asks for four times the scale, which the new
        // maximum of twice the fit caps.
        assertEquals(fit * 2, host.scale(), 1e-4f);
    }

    /**
     * The fingers start 100 apart on a level line and move to points 50 either side of 160, 200 at
     * the given angle, so their distance stays 100 and only the angle changes. For 30 degrees, dx
     * is about 43.3 and dy is 25.
     */
    private void turn(float degrees) {
        double r = Math.toRadians(degrees);
        float dx = (float) (50 * Math.cos(r));
        float dy = (float) (50 * Math.sin(r));
        host.touch(MotionEvent.ACTION_DOWN, 110, 200);
        host.touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 110, 200, 210, 200);
        host.touch(MotionEvent.ACTION_MOVE, 160 - dx, 200 - dy, 160 + dx, 200 + dy);
        host.touch(pointer(MotionEvent.ACTION_POINTER_UP, 1), 160 - dx, 200 - dy, 160 + dx, 200 + dy);
        host.touch(MotionEvent.ACTION_UP, 160 - dx, 200 - dy);
    }

    @Test
    public void twoFingersTurnTheMap() {
        view.setCurrentMapDrawable(host.renderer);
        turn(30);
        // The map turns by the same angle as the line between the fingers.
        assertEquals(30, host.rotation(), 0.01f);
    }

    @Test
    public void disabledGesturesLeaveTheMapAlone() {
        view.setCurrentMapDrawable(host.renderer);
        float start = centreX();
        float fit = host.scale();
        view.setPanEnabled(false);
        view.setScaleEnabled(false);
        view.setRotateEnabled(false);

        // A drag, a pinch and a turn are all tried after the three gestures are switched off.
        host.touch(MotionEvent.ACTION_DOWN, 100, 200);
        host.touch(MotionEvent.ACTION_MOVE, 160, 200);
        host.touch(MotionEvent.ACTION_UP, 160, 200);
        pinch(100, 150);
        turn(30);

        assertEquals(start, centreX(), 0.01f);
        assertEquals(fit, host.scale(), 1e-5f);
        assertEquals(0, host.rotation(), 1e-5f);
    }
}
