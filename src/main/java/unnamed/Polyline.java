/*
 * Draws a stored Path with a public paint, and only once both a path and a point array have been
 * set.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;

public class Polyline extends Element {
    private Path path;
    public TintPaint paint;

    private PointF[] points;

    public void setPath(Path path) {
        this.path = path;
    }

    public void setPoints(PointF[] points) {
        this.points = points;
    }

    public void draw(Canvas c) {
        if(points != null && path != null) {
            c.drawPath(path, paint);
        }
    }
}
