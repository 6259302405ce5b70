/*
 * Checks how MapView reports and changes its transform: listener callbacks, culling of shapes
 * outside the viewport, fitRect and centerMap, setMapTransform applied at once or animated, and
 * cancellation of an animation by a touch. A Placement carries a map centre, an angle in degrees
 * and a scale, and assertCentredOn checks that the given map point lands at the view's centre.
 * Tests that need frames or animation start the loop with show; the others only set the map.
 */
package com.zentario.jmapandroidsdk.rendering_engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.Maps;
import unnamed.Placement;
import unnamed.Shape;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTransformTest {

    private final MapHost host = new MapHost();
    private final MapView view = host.view;

    @After
    public void stopLoop() {
        host.stop();
    }

    /**
     * Positions and angles are compared to within 0.01.
     */
    private static boolean near(float a, float b) {
        return Math.abs(a - b) < 0.01f;
    }

    private void assertCentredOn(float x, float y) {
        float[] p = host.toScreen(x, y);
        assertEquals(view.getWidth() / 2f, p[0], 0.01f);
        assertEquals(view.getHeight() / 2f, p[1], 0.01f);
    }

    @Test
    public void listenersHearTheTransformChange() throws Exception {
        // These are thread-safe lists, because the test thread polls them while the view's loop is
        // running.
        List<Float> scales = new CopyOnWriteArrayList<>();
        List<Float> rotations = new CopyOnWriteArrayList<>();
        List<PointF> centres = new CopyOnWriteArrayList<>();
        view.setOnScaleListener(scales::add);
        view.setOnRotateListener(rotations::add);
        view.setOnPanListener(c -> centres.add(new PointF(c.x, c.y)));
        host.show();
        float fit = host.scale();
        // The first fit reports its scale and the map centre 500, 500, but no rotation, since the
        // angle is still zero.
        assertTrue(host.await(() -> scales.contains(fit) && centres.contains(new PointF(500, 500))));
        assertTrue(rotations.isEmpty());

        view.setMapTransform(new Placement(new PointF(400, 300), 45, 1));
        assertTrue(host.await(() -> scales.stream().anyMatch(s -> near(s, 1))
                && rotations.stream().anyMatch(r -> near(r, 45))
                && centres.stream().anyMatch(c -> near(c.x, 400) && near(c.y, 300))));
    }

    @Test
    public void cullsWhatLiesOutsideTheViewport() throws Exception {
        // This shape lies at x 760 to 800, outside the first fit's viewport. Through isVisible,
        // the loop is expected to mark it true while it is out of view and false once it is drawn.
        Shape beyond = Maps.rect(760, 480, 800, 520, Color.BLUE);
        Maps.layer(host.renderer, "Rooms", 2).addShape(beyond);
        host.show();
        assertTrue(host.await(beyond::isVisible));

        // Dragged into view, it stays culled until the finger lifts.
        host.touch(MotionEvent.ACTION_DOWN, 300, 200);
        // A 100-pixel drag to the left brings the shape's map point onto the screen.
        host.touch(MotionEvent.ACTION_MOVE, 200, 200);
        float[] at = host.toScreen(780, 500);
        int x = Math.round(at[0]);
        int y = Math.round(at[1]);
        // This makes sure the point really is on screen, so the grey pixel comes from culling and
        // not from drawing off the view.
        assertTrue(x > 0 && x < view.getWidth());
        assertEquals(Color.LTGRAY, host.frame().getPixel(x, y));

        // Held still before lifting, so that no fling follows.
        host.idle(400);
        host.touch(MotionEvent.ACTION_MOVE, 200, 200);
        host.touch(MotionEvent.ACTION_UP, 200, 200);
        // Once the finger lifts, culling is redone for the new viewport and the shape is drawn.
        assertTrue(host.await(() -> !beyond.isVisible()));
        assertEquals(Color.BLUE, host.frame().getPixel(x, y));
    }

    @Test
    public void fitsARectAndCentresTheMap() {
        view.setCurrentMapDrawable(host.renderer);
        float fit = host.scale();

        // Fitting the whole 1000-unit map makes the scale the view's shorter side divided by 1000,
        // with the map's centre in the middle of the view.
        view.fitRect(new RectF(0, 0, 1000, 1000));
        assertCentredOn(500, 500);
        assertEquals(Math.min(view.getWidth(), view.getHeight()) / 1000f, host.scale(), 1e-5f);

        // centerMap goes back to the first fit's scale, not the scale of the last fitRect.
        view.centerMap();
        assertCentredOn(500, 500);
        assertEquals(fit, host.scale(), 1e-5f);
    }

    @Test
    public void setsAPlacement() {
        view.setCurrentMapDrawable(host.renderer);
        // Scale 2 with a quarter turn, centred on 300, 700, is applied at once without the loop
        // running.
        view.setMapTransform(new Placement(new PointF(300, 700), 90, 2));

        assertCentredOn(300, 700);
        assertEquals(2, host.scale(), 1e-4f);
        assertEquals(90, host.rotation(), 0.01f);
    }

    @Test
    public void animatesToAPlacementAndEnds() throws Exception {
        Animation animation = new Animation();
        host.show();
        // The animation runs for 200 and ends on the exact placement, and the callback records the
        // end.
        view.setMapTransform(new Placement(new PointF(300, 700), 30, 2), 200, animation);

        assertTrue(host.await(() -> animation.ended > 0));
        assertEquals(0, animation.cancelled);
        assertCentredOn(300, 700);
        assertEquals(2, host.scale(), 1e-3f);
        assertEquals(30, host.rotation(), 0.01f);
    }

    @Test
    public void aTouchCancelsTheAnimation() throws Exception {
        Animation animation = new Animation();
        host.show();
        // The duration is so long that the animation cannot end during the test, so any end would
        // have to come from something else.
        view.setMapTransform(new Placement(new PointF(300, 700), 30, 2), 1000000, animation);
        host.touch(MotionEvent.ACTION_DOWN, 100, 100);
        host.touch(MotionEvent.ACTION_UP, 100, 100);

        // The cancel is counted as soon as the touch arrives, before any further frame.
        assertEquals(1, animation.cancelled);
        host.frame();
        host.frame();
        assertEquals(0, animation.ended);
        // Two later frames neither end the animation nor carry the scale on to 2.
        assertFalse(near(host.scale(), 2));
    }

    /**
     * The counters are volatile so the test thread sees updates made by whichever thread runs the
     * callbacks.
     */
    private static class Animation implements MapView.AnimationCallback {
        volatile int ended;
        volatile int cancelled;

        public void onAnimationEnd() { ended++; }

        public void onAnimationCancel() { cancelled++; }
    }
}
