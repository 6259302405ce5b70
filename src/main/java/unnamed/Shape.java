/*
 * A closed outline element drawn from a Path with a tint paint; it also carries a region and the
 * corner points used to build its edge list.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;

import java.util.ArrayList;

public class Shape extends Element {
    private TintPaint paint;
    private Path path;
    private Region region;
    private ArrayList<ArrayList<PointF>> edges;
    private ArrayList<PointF> points;

    public Shape() {
        super();
    }

    public TintPaint getPaint() {
        return paint;
    }

    public void setPaint(TintPaint paint) {
        this.paint = paint;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public void setPoints(ArrayList<PointF> points) {
        this.points = points;
    }

    /**
     * Builds the edges once from consecutive points and closes back to the first, so points A, B,
     * C give AB, BC and CA. The list is cached, so later setPoints calls do not change it, and
     * points must be set before the first call.
     */
    public ArrayList<ArrayList<PointF>> getEdges() {
        if (edges != null)
            return edges;
        ArrayList<ArrayList<PointF>> result = new ArrayList<ArrayList<PointF>>();
        for (int i = 0; i < points.size(); i++) {
            PointF start = points.get(i);
            PointF end = (i == points.size()-1) ?
                    points.get(0) : points.get(i+1);
            ArrayList<PointF> edge = new ArrayList<PointF>();
            edge.add(start);
            edge.add(end);
            result.add(edge);
        }
        edges = result;
        return edges;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    /**
     * The fill is drawn first. When the tint is not white, the same path is stroked in the tint
     * color, and then the paint is set back to FILL and its old color.
     */
    public void draw(Canvas c) {
        c.drawPath(path, paint);

        //draw border
        if(paint.getTint() != Color.WHITE) {
            paint.setStyle(Paint.Style.STROKE);
            int oldColor = paint.getColor();
            paint.setColor(paint.getTint());
            c.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(oldColor);
        }
    }
}
