/*
 * Starts the render loop through MapHost and checks the pixels of the first fitted frame, and that
 * stopping the view ends its loop thread.
 */
package com.zentario.jmapandroidsdk.rendering_engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewLoopTest {

    private final MapHost host = new MapHost();

    @After
    public void stopLoop() {
        host.stop();
    }

    @Test
    public void drawsTheFittedMapFromItsLoop() throws Exception {
        // A layer with a null name is added to show that it does not break drawing.
        unnamed.Maps.layer(host.renderer, null, 2);
        host.show();
        Bitmap frame = host.frame();

        // The middle half of the map fills the view's shorter side.
        int w = host.view.getWidth();
        int h = host.view.getHeight();
        // For a 320 by 480 view the scale is 320 / 500 = 0.64, so the unit's left edge, 50 map
        // units left of centre, lies 32 pixels left of the middle.
        float scale = Math.min(w, h) / 500f;
        int unitLeft = Math.round(w / 2f - 50 * scale);
        assertEquals(Color.LTGRAY, frame.getPixel(1, 1));
        assertEquals(Color.RED, frame.getPixel(w / 2, h / 2));
        // The two checks, 2 pixels either side of the unit's left edge, place that edge where the
        // fit predicts.
        assertEquals(Color.RED, frame.getPixel(unitLeft + 2, h / 2));
        assertEquals(Color.LTGRAY, frame.getPixel(unitLeft - 2, h / 2));
    }

    @Test
    public void stopEndsTheLoopThread() throws Exception {
        host.show();
        host.frame();
        host.stop();

        // The loop thread is private, so it is read through reflection.
        java.lang.reflect.Field thread = MapView.class.getDeclaredField("renderThread");
        thread.setAccessible(true);
        assertFalse(((Thread) thread.get(host.view)).isAlive());
    }
}
