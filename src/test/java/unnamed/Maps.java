package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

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
        s.setRegion(new Region((int) l, (int) t, (int) r, (int) b));
        s.setPoints(new ArrayList<>(List.of(new PointF(l, t), new PointF(r, t), new PointF(r, b), new PointF(l, b))));
        s.setFrame(new RectF(l, t, r, b));
        s.setX(l);
        s.setY(t);
        s.setWidth2(r - l);
        s.setHeight2(b - t);
        s.setSelected(true);
        return s;
    }

    public static Layer layer(ChartRenderer renderer, String name, int zIndex) {
        Layer layer = new Layer(name, zIndex);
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
        renderer.draw(new Canvas(b), RuntimeEnvironment.getApplication(), scale, rotation, 1f);
        return b;
    }

    /** How many pixels of the area are not white. */
    public static int inked(Bitmap b, int l, int t, int r, int bottom) {
        int n = 0;
        for (int x = l; x < r; x++)
            for (int y = t; y < bottom; y++)
                if (b.getPixel(x, y) != Color.WHITE) n++;
        return n;
    }
}
