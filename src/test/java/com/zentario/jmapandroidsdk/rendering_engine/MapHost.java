package com.zentario.jmapandroidsdk.rendering_engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import display.StandInSurfaceView;
import unnamed.ChartRenderer;
import unnamed.Layer;
import unnamed.Maps;
import unnamed.Shape;

/**
 * An Activity showing a MapView of a 1000-unit map: a grey Background and, on the locked Units
 * layer, a red unit around the map's centre.
 */
final class MapHost {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final MapView view = new MapView(activity);
    final ChartRenderer renderer = new ChartRenderer(42);
    final Layer units;
    final Shape unit = Maps.rect(450, 450, 550, 550, Color.RED);
    final StandInSurfaceView.Display display = (StandInSurfaceView.Display) view.getHolder();
    private boolean running;
    private long downTime;

    MapHost() {
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        Maps.layer(renderer, "Background", 0).addShape(Maps.rect(0, 0, 1000, 1000, Color.LTGRAY));
        units = Maps.layer(renderer, "Units", 1);
        units.addShape(unit);
        units.setLocked(true);
    }

    /** Sets the map and starts the loop, as a host does once the view is laid out. */
    MapHost show() {
        view.setCurrentMapDrawable(renderer);
        view.start();
        running = true;
        return this;
    }

    void stop() {
        if (running) view.stop();
        running = false;
    }

    /** A frame begun after this call. */
    Bitmap frame() throws InterruptedException {
        return display.awaitFrame(display.getFrameCount() + 1, 10000);
    }

    float[] toScreen(float x, float y) {
        float[] p = {x, y};
        synchronized (view.mapMatrix) {
            view.mapMatrix.mapPoints(p);
        }
        return p;
    }

    /** Dispatches a touch with a finger at each x, y pair, then lets 10 ms pass. */
    void touch(int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        view.dispatchTouchEvent(Maps.event(downTime, now, action, xy));
        idle(10);
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Runs the main looper's clock forward, firing what falls due. */
    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits up to ten seconds, frame by frame, for the condition; says whether it came. */
    boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            display.awaitFrame(display.getFrameCount(), 100);
        }
        return condition.getAsBoolean();
    }

    float scale() {
        synchronized (view.mapMatrix) {
            return unnamed.MatrixUtils.getScale(view.mapMatrix);
        }
    }

    float rotation() {
        synchronized (view.mapMatrix) {
            return unnamed.MatrixUtils.getRotationDegrees(view.mapMatrix);
        }
    }
}
