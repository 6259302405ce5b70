/*
 * Runs MapActivity under Robolectric with native graphics, taps once just below the map's centre
 * and saves the next frame as a PNG. The view's holder is cast to the display type so that frames
 * can be awaited by their count.
 */
package com.zentario.jmapandroidsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import display.StandInSurfaceView;

/**
 * Starts MapActivity under Robolectric with the display stand-in, taps the store once and writes
 * the frame to target/example-map.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunExample {

    @Test
    public void run() throws Exception {
        // setup takes the activity through create, start and resume, so onResume has already
        // started the view.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        // This runs the runnable posted in onCreate, so the map is set and fitted before the tap
        // is sent.
        shadowOf(Looper.getMainLooper()).idle();
        MapActivity activity = controller.get();
        StandInSurfaceView.Display display = (StandInSurfaceView.Display) activity.mapView.getHolder();

        // The store is just below the map's centre, which the first fit puts at the view's centre.
        float x = activity.mapView.getWidth() / 2f;
        float y = activity.mapView.getHeight() / 2f + 40;
        long now = SystemClock.uptimeMillis();
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share one down time and are 50 ms apart, so the view sees a short tap rather
        // than a long press.
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The clock is moved past the double-tap timeout so the single tap is confirmed and its
        // listener and events fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));

        // This waits up to ten seconds for a frame that begins after the tap.
        Bitmap frame = display.awaitFrame(display.getFrameCount() + 1, 10000);
        try (FileOutputStream out = new FileOutputStream("target/example-map.png")) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/example-map.png");
        // Pausing stops the view's loop, and destroying it unregisters the activity from the bus.
        controller.pause().stop().destroy();
    }
}
