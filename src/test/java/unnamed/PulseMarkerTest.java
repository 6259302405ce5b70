/*
 * Draws a PulseMarker through Maps.draw and checks the colours of its ring, ripple and dot, how
 * the ripple grows and restarts over frames, and how moveTo glides it to a target. JUnit makes a
 * new instance for each test, so every test starts with a fresh renderer and marker. The
 * initializer puts the marker in a layer and counts the step and arrival callbacks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Maps.draw;
import static unnamed.Maps.layer;
import static unnamed.Maps.solid;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PulseMarkerTest {

    private final ChartRenderer renderer = new ChartRenderer(1);
    /**
     * At scale 2, the tests expect red ring pixels at x 120, green ripple pixels at x 110 and a
     * blue dot at the centre 100, 100.
     */
    private final PulseMarker marker = new PulseMarker(100, 100, "#FF0000", "#00FF00", "#0000FF", 20, 5, 1f, 0.5f);
    private int steps;
    private int arrivals;

    {
        layer(renderer, "Markers", 1).getMarkers().add(marker);
        marker.setMoveListener(new PulseMarker.MoveListener() {
            public void onStep() { steps++; }
            public void onArrive() { arrivals++; }
        });
    }

    /**
     * True when the channel at channelShift (16 red, 8 green, 0 blue) is exactly 255 and the other
     * two channels sum below 400; 0xFFFF8080 with shift 16 gives 128 + 128 = 256, so it passes.
     */
    private static boolean mostly(int pixel, int channelShift) {
        int c = (pixel >> channelShift) & 0xff;
        int others = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff) - c;
        return c == 255 && others < 2 * 200;
    }

    @Test
    public void drawsRingRippleAndDotInTheirColours() {
        assertEquals(0, renderer.getFps());
        Bitmap b = null;
        // Thirty frames let the ripple grow out to x 110.
        for (int i = 0; i < 30; i++) b = draw(renderer, 2, 0);

        assertTrue(mostly(b.getPixel(120, 100), 16));
        // Not exact green, so the ripple is blended with the white beneath it.
        assertTrue(mostly(b.getPixel(110, 100), 8) && b.getPixel(110, 100) != Color.GREEN);
        assertEquals(Color.BLUE, b.getPixel(100, 100));
        assertTrue(renderer.getFps() > 0);

        // Once an icon is set, it is drawn at the centre in place of the blue dot.
        marker.setIcon(solid(8, Color.MAGENTA));
        assertEquals(Color.MAGENTA, draw(renderer, 2, 0).getPixel(100, 100));
    }

    @Test
    public void rippleGrowsThenStartsAgain() {
        Bitmap b = draw(renderer, 2, 0);
        // After one frame the ripple has not yet reached x 110.
        assertEquals(Color.WHITE, b.getPixel(110, 100));
        for (int i = 0; i < 25; i++) b = draw(renderer, 2, 0);
        assertTrue(mostly(b.getPixel(110, 100), 8));
        // After 46 frames in all, x 110 is white again because the ripple has started over.
        for (int i = 0; i < 20; i++) b = draw(renderer, 2, 0);
        assertEquals(Color.WHITE, b.getPixel(110, 100));
    }

    @Test
    public void glidesToItsTargetInEachDirection() {
        glideTo(new PointF(150, 130.5f));
        // Going back toward the upper left tests motion with both axes reversed.
        glideTo(new PointF(60.25f, 40));
    }

    private void glideTo(PointF target) {
        steps = 0;
        arrivals = 0;
        marker.moveTo(target, 400);
        float distance = (float) Math.hypot(target.x - marker.getX(), target.y - marker.getY());
        int frames = 0;
        // frames counts loop passes, and the cap ends the test if onArrive never fires.
        while (arrivals == 0 && frames++ < 100000) {
            float before = (float) Math.hypot(target.x - marker.getX(), target.y - marker.getY());
            draw(renderer, 2, 0);
            float after = (float) Math.hypot(target.x - marker.getX(), target.y - marker.getY());
            // The distance must never grow, and it must strictly shrink on every frame except the
            // one that arrives.
            assertTrue("moved away or overshot", after <= before && (after < before || arrivals > 0));
            // No single frame may cover half the full distance or more once onStep has fired.
            assertTrue("jumped", before - after < distance / 2 || steps == 0);
        }
        // A delta of 0 requires landing exactly on the target, not near it.
        assertEquals(target.x, marker.getX(), 0f);
        assertEquals(target.y, marker.getY(), 0f);
        assertTrue("steps " + steps, steps > 2);
        // Every frame but one reported a step; two steps over three frames would fail.
        assertEquals(steps + 1, frames);

        // Drawing another frame after arrival must not fire onArrive again.
        draw(renderer, 2, 0);
        assertEquals(1, arrivals);
    }
}
