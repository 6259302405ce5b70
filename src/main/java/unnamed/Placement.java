/*
 * Immutable record of an anchor point, an angle and a distance; the anchor PointF is kept by
 * reference, so later changes to it show through.
 */
package unnamed;

import android.graphics.PointF;

public class Placement {
    private float angle;
    private PointF anchor;
    private float distance;

    public Placement(PointF anchor, float angle, float distance) {
        this.anchor = anchor;
        this.angle = angle;
        this.distance = distance;
    }

    public float getAngle() {
        return angle;
    }

    public PointF getAnchor() {
        return anchor;
    }

    public float getDistance() {
        return distance;
    }
}
