/*
 * Test helpers that build map items and input the way a caller does. rect builds a Shape whose
 * paint, path, region, corner points, frame, origin and size all come from the same four edges,
 * and marks it selected. layer creates a Layer and adds it to the renderer's layer list. draw
 * renders onto a fresh white bitmap made by solid, and inked counts the pixels a drawing changed.
 * event and pointer build multi-touch MotionEvents for detector tests.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds map items the way a caller does, and draws a renderer onto a bitmap.
 */
public final class Maps {
    private Maps() {}

    public static Shape rect(float l, float t, float r, float b, int color) {
        Shape s = new Shape();
        TintPaint paint = new TintPaint();
        paint.setColor(color);
        Path path = new Path();
        path.addRect(l, t, r, b, Path.Direction.CW);
        s.setPaint(paint);
        s.setPath(path);
        // Region takes ints, so fractional edges are truncated; rect(10.7f, ...) gets a region
        // left of 10 while the path and frame keep 10.7.
        s.setRegion(new Region((int) l, (int) t, (int) r, (int) b));
        // The points are copied into an ArrayList because List.of is immutable, so code that edits
        // the shape's points can still add or remove them.
        s.setPoints(new ArrayList<>(List.of(new PointF(l, t), new PointF(r, t), new PointF(r, b), new PointF(l, b))));
        s.setFrame(new RectF(l, t, r, b));
        s.setX(l);
        s.setY(t);
        // Width and height are spans, not edges: rect(10, 20, 50, 80) gives 40 and 60.
        s.setWidth2(r - l);
        s.setHeight2(b - t);
        s.setSelected(true);
        return s;
    }

    public static Layer layer(ChartRenderer renderer, String name, int zIndex) {
        Layer layer = new Layer(name, zIndex);
        // The layer is returned after registering so callers can chain, as in
        // layer(...).getMarkers().add(marker).
        renderer.getLayers().add(layer);
        return layer;
    }

    public static Bitmap solid(int size, int color) {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** A white 200 by 200 bitmap with the renderer drawn on it at the given scale and rotation. */
    public static Bitmap draw(ChartRenderer renderer, float scale, float rotation) {
        Bitmap b = solid(200, Color.WHITE);
        // Each call draws on a new bitmap, but the renderer object is reused, so state it keeps,
        // such as animation progress, carries from one call to the next.
        renderer.draw(new Canvas(b), RuntimeEnvironment.getApplication(), scale, rotation, 1f);
        return b;
    }

    /** How many pixels of the area are not white. */
    public static int inked(Bitmap b, int l, int t, int r, int bottom) {
        int n = 0;
        // Bounds are half-open: l and t are scanned, r and bottom are not, so inked(b, 0, 0, 200,
        // 200) checks all 40000 pixels; anti-aliased edge pixels count as ink too.
        for (int x = l; x < r; x++)
            for (int y = t; y < bottom; y++)
                if (b.getPixel(x, y) != Color.WHITE) n++;
        return n;
    }

    /** A touch event with a pointer, ids 0, 1, ..., at each x, y pair. */
    public static MotionEvent event(long downTime, long time, int action, float... xy) {
        // Integer division drops an odd trailing value; eight values give four pointers.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Each pointer's id equals its index, so pointer i has id i.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments are meta state 0, button state 0, x and y precision 1, device 0,
        // edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(downTime, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    public static int pointer(int action, int index) {
        // Packs a pointer index into the action bits; pointer(ACTION_POINTER_DOWN, 1) is 5 | (1 <<
        // 8) = 261.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }
}
