/*
 * Draws layered chart content onto an Android Canvas for a given zoom scale and view rotation.
 * draw sorts the layers by z-index on every call. For each layer it draws the shapes, texts,
 * images, lines and markers if the layer is visible, then the groups, views and elements whatever
 * the layer's visibility. Apart from views, items are drawn only when selected, and shapes, texts,
 * images and groups also need their visible flag false; scaled items are drawn under a factor such
 * as 2/scale that shrinks them as scale grows. cacheUnits pre-renders the Units layer into a
 * bitmap that draw uses instead of its shapes while zoomed out, and drawing markers updates a
 * rolling frame-rate estimate.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ChartRenderer {

    private int mapId;
    private List<Layer> layers;
    /**
     * Re-read from the context on every draw call and used to convert dp sizes to pixels.
     */
    private DisplayMetrics metrics;

    // fps-related
    LinkedList<Long> frameTimes;
    /**
     * Last frame rate returned by computeFps, written while markers are drawn and read through
     * getFps; stays 0 until a selected marker has been drawn.
     */
    private int fps;

    /**
     * Pre-rendered bitmap of the Units layer's selected shapes. It is null until cacheUnits gets a
     * box with non-zero width and height, and a zero-sized box sets it back to null.
     */
    private Bitmap unitsCache;

    /**
     * Canvas position of the cache bitmap's top-left corner, taken from the box passed to
     * cacheUnits.
     */
    private PointF origin;
    private float counterScale;
    /**
     * Scratch point reused across items in draw rather than allocated per item; its value only
     * means something for the item that just set it.
     */
    private PointF scratchPoint;

    /**
     * These sizes, and the centers below, are per-item scratch values overwritten for each label
     * and image in draw.
     */
    private float imageLabelSize;
    private float shapeWidthPx;
    private float shapeHeightPx;
    private float textWidthPx;
    private float textHeightPx;
    private float imageScale;

    private float centerX;
    private float centerY;

    /**
     * Upper bound on an image's width after its counter-scale is applied, so zoomed-out images
     * stop growing at 96 units wide.
     */
    private float maxImageScale;

    public ChartRenderer(int mapId) {
        this.mapId = mapId;
        layers = new ArrayList<>();
        frameTimes = new LinkedList<>();
        frameTimes.add(System.nanoTime());
        scratchPoint = new PointF();
        maxImageScale = 96;
    }

    public int getMapId() { return mapId; }

    public synchronized int getFps() { return fps; }

    /**
     * Returns the renderer's own list, not a copy, so changes made through it affect what draw
     * renders and what sortLayers reorders.
     */
    public synchronized List<Layer> getLayers() {
        return layers;
    }

    /**
     * Returns the first layer whose name matches id ignoring case, skipping layers with a null
     * name; returns null when none match.
     */
    public synchronized Layer findLayer(String id) {
        Iterator<Layer> i = layers.iterator();
        while (i.hasNext()) {
            Layer l = i.next();
            if (l.getName() != null && l.getName().equalsIgnoreCase(id))
                return l;
        }
        return null;
    }

    /**
     * Renders one frame: scale is the current zoom, rotation the view rotation in degrees, and
     * zoomThreshold decides when the Units cache can replace live shapes. Being synchronized, it
     * never runs at the same time as sortLayers or findLayer on this renderer.
     */
    public synchronized void draw(Canvas c, Context context, float scale, float rotation, float zoomThreshold) {

        metrics = context.getResources().getDisplayMetrics();

        // Re-sorted on every frame so that lower z-index layers are drawn first and end up
        // underneath.
        sortLayers();
        for (final Layer l : getLayers()) {

            // Layer visibility only gates shapes, texts, images, lines and markers; the group,
            // view and element loops further down run for every layer.
            if(l.isVisible()) {

                // The cached bitmap replaces the Units layer's live shapes only below twice the
                // threshold: with zoomThreshold 1.5, scale 2.9 draws the cache and scale 3.0 draws
                // each shape.
                if(unitsCache != null && scale < zoomThreshold * 2 && "Units".equalsIgnoreCase(l.getName())) {
                    c.drawBitmap(unitsCache, origin.x, origin.y, null);
                }
                else {
                    for (final Shape s : l.getShapes()) {

                        // A shape is drawn only when selected and its visible flag is false; that
                        // flag is the culled marker set through setCulled.
                        if(s.isSelected() && !s.isVisible()) {

                            // Scaled shapes shrink by 2/scale about their frame center, so at
                            // scale 4 they draw at half size; this needs a non-null frame.
                            if(s.isScaled()) {
                                c.save();
                                c.scale(2/scale, 2/scale, s.getFrame().centerX(), s.getFrame().centerY());
                                s.draw(c);
                                c.restore();
                            }
                            else {
                                s.draw(c);
                            }
                        }
                    }
                }

                for (final Text t : l.getTexts()) {

                    if (t.isSelected()) {

                        // Texts with the visible flag set are skipped, like culled shapes; the
                        // name check below separates unit labels from ordinary texts.
                        if(!t.isVisible()) {
                            // A unit label is placed at the center of the box shape in its
                            // lbox-shape property and is drawn only if it fits inside that box.
                            // getProperty returns null when the property was never set.
                            if("Text-Unit-Labels".equalsIgnoreCase(l.getName())) {

                                Shape box = (Shape) t.getProperty("lbox-shape")[0];

                                if(box != null) {
                                    // A box taller than wide gets a label turned by 90 degrees, so
                                    // the fit test below compares text height with box width and
                                    // text width with box height.
                                    if(box.getHeight2() > box.getWidth2()) {
                                        // All four values are converted from dp with the same
                                        // display density factor, so the fit test depends only on
                                        // their ratios and on scale.
                                        textHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, t.getTextBounds().height(), metrics);
                                        textWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, t.getTextBounds().width(), metrics);
                                        shapeHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, box.getHeight2(), metrics);
                                        shapeWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, box.getWidth2(), metrics);

                                        // Example at density 2 and scale 2: text bounds 40 by 10
                                        // and a 30 by 100 box give 20/2 = 10 < 60 and 80/2 = 40 <
                                        // 200, so the label is drawn.
                                        if (textHeightPx / scale < shapeWidthPx && textWidthPx / scale < shapeHeightPx) {
                                            // scratchPoint becomes the box's far corner, so
                                            // averaging it with the box origin gives the box
                                            // center.
                                            scratchPoint.set(box.getX() + box.getWidth2(), box.getY() + box.getHeight2());

                                            float rotDeg = 0f;
                                            // rotDeg is the box's own rotation read from its
                                            // transform matrix, or 0 when it has none.
                                            if (box.getProperty("transform") != null) {
                                                rotDeg = MatrixUtils.getRotationDegrees((Matrix) box.getProperty("transform")[0]);
                                            }

                                            // The center is shifted right by half the text height
                                            // divided by scale; text height 10 at scale 2 gives a
                                            // shift of 2.5.
                                            centerX = (box.getX() + scratchPoint.x) / 2 + (t.getTextBounds().height() * (1 / scale)) / 2;
                                            centerY = (box.getY() + scratchPoint.y) / 2;

                                            c.save();

                                            // Shrinks the label by 1/scale about its center, so
                                            // the same label draws half as large at scale 2.
                                            c.scale(1 / scale, 1 / scale, centerX, centerY);
                                            // The turn depends on the sign of rotDeg and on
                                            // whether the view rotation lies in [0, 180) or (-180,
                                            // 0). A box rotated 30 degrees in an unrotated view
                                            // turns by -60, and a negative view rotation adds
                                            // another -180 and moves the center left by half the
                                            // text height. An unrotated box turns by 270 for
                                            // rotation in [0, 180], by 90 for (-180, 0), and not
                                            // at all outside those ranges.
                                            if (rotDeg > 0 && rotation >= 0 && rotation < 180) {
                                                c.rotate(-90 + rotDeg, centerX, centerY);
                                            } else if (rotDeg < 0 && rotation >= 0 && rotation < 180) {
                                                c.rotate(90 + rotDeg, centerX, centerY);
                                            }
                                            else if (rotDeg > 0 && rotation < 0 && rotation > -180) {
                                                centerX = (box.getX() + scratchPoint.x) / 2 - t.getTextBounds().height() / 2.0f;
                                                c.rotate(-90 + rotDeg - 180, centerX, centerY);
                                            } else if (rotDeg < 0 && rotation < 0 && rotation > -180) {
                                                centerX = (box.getX() + scratchPoint.x) / 2 - t.getTextBounds().height() / 2.0f;
                                                c.rotate(90 + rotDeg - 180, centerX, centerY);
                                            }
                                            else if (rotation >= 0 && rotation <= 180) {
                                                c.rotate(270, centerX, centerY);
                                            } else if (rotation < 0 && rotation > -180) {
                                                centerX = (box.getX() + scratchPoint.x) / 2 - t.getTextBounds().height() / 2.0f;
                                                c.rotate(90, centerX, centerY);
                                            }

                                            // Draws at the computed center, but drawAt still skips
                                            // the label when the text's own x or y is 0.
                                            t.drawAt(c, centerX, centerY);
                                            c.restore();
                                        }
                                    }
                                    else { // the same as up but in a normal scenario
                                        // Wide boxes keep the label horizontal, so text height is
                                        // tested against box height and text width against box
                                        // width.
                                        textHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, t.getTextBounds().height(), metrics);
                                        textWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, t.getTextBounds().width(), metrics);
                                        shapeHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, box.getHeight2(), metrics);
                                        shapeWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, box.getWidth2(), metrics);

                                        if (textHeightPx / scale < shapeHeightPx && textWidthPx / scale < shapeWidthPx) {
                                            scratchPoint.set(box.getX() + box.getWidth2(), box.getY() + box.getHeight2());

                                            float rotDeg = 0f;
                                            if (box.getProperty("transform") != null) {
                                                rotDeg = MatrixUtils.getRotationDegrees((Matrix) box.getProperty("transform")[0]);
                                            }

                                            centerX = (box.getX() + scratchPoint.x) / 2;
                                            // Here the center is shifted down by half the text
                                            // height over scale instead of sideways.
                                            centerY = (box.getY() + scratchPoint.y) / 2 + (t.getTextBounds().height() * (1 / scale)) / 2;

                                            c.save();
                                            // The scale pivot is this first center; the cases
                                            // below may move centerY up before turning and
                                            // drawing.
                                            c.scale(1 / scale, 1 / scale, centerX, centerY);
                                            // Because && binds tighter than ||, a view rotation in
                                            // (-180, -90] turns the label by rotDeg + 180 even for
                                            // an unrotated box, while [90, 180] does so only when
                                            // rotDeg is non-zero. An unrotated box in [90, 180]
                                            // gets the plain 180 turn below, and every other case
                                            // turns by rotDeg alone, which is no turn when rotDeg
                                            // is 0.
                                            if ((rotDeg != 0 && rotation >= 90 && rotation <= 180) || (rotation <= -90 && rotation > -180)) {
                                                centerY = (box.getY() + scratchPoint.y) / 2 - t.getTextBounds().height() / 2.0f;
                                                c.rotate(rotDeg + 180, centerX, centerY);
                                            } else {
                                                if(rotDeg != 0) {
                                                    c.rotate(rotDeg, centerX, centerY);
                                                }
                                                else if ((rotation >= 90 && rotation <= 180) || (rotation <= -90 && rotation > -180)) {
                                                    centerY = (box.getY() + scratchPoint.y) / 2 - t.getTextBounds().height() / 2.0f;
                                                    c.rotate(180, centerX, centerY);
                                                }
                                            }
                                            t.drawAt(c, centerX, centerY);
                                            c.restore();
                                        }
                                    }
                                }

                            } else if(t.isFlipped() && ((rotation >= 90 && rotation <= 180) || (rotation <= -90 && rotation > -180))) {

                                // Reached for flipped text with rotation in [90, 180] or (-180,
                                // -90].
                                c.save();
                                // Scaled texts shrink by 2/scale about their anchor, as scaled
                                // shapes do; new texts start unscaled.
                                if(t.isScaled()) {
                                    c.scale(2/scale, 2/scale, t.getX(),
                                            t.getY());
                                }
                                // Flipped text turns an extra 180 degrees on top of its own
                                // rotation, so an own rotation of 15 gives 195.
                                c.rotate(180 + t.getRotation(), t.getX(), t.getY());
                                t.draw(c);
                                c.restore();
                            } else {
                                // Unscaled text with zero rotation is drawn directly.
                                if(t.getRotation() != 0 || t.isScaled()) {
                                    c.save();
                                    if(t.isScaled()) {
                                        c.scale(2/scale, 2/scale, t.getX(),
                                                t.getY());
                                    }
                                    c.rotate(t.getRotation(), t.getX(), t.getY());
                                    t.draw(c);
                                    c.restore();
                                }
                                else {
                                    t.draw(c);
                                }
                            }
                        }
                    }
                }
                for (final Image i : l.getImages()) {

                    if (i.isSelected() && !i.isVisible()) {

                        // Image unit labels get the same fit-in-box test as text labels. The label
                        // size is half the bitmap width divided by scale, so a 64-pixel bitmap at
                        // scale 2 gives 16 dp before conversion.
                        if("Image-Unit-Labels".equalsIgnoreCase(l.getName()) && l.isVisible()) {

                            // Like text labels, these images need an lbox-shape property whose
                            // first value is a Shape.
                            Shape box = (Shape) i.getProperty("lbox-shape")[0];
                            imageScale = (0.5f * (1/scale)) * (i.getBitmap().getWidth());
                            imageLabelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageScale, metrics);
                            shapeHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, box.getHeight2(), metrics);
                            shapeWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, box.getWidth2(), metrics);

                            if (imageLabelSize < shapeWidthPx && imageLabelSize < shapeHeightPx) {

                                scratchPoint.set(box.getX() + box.getWidth2(), box.getY() + box.getHeight2());

                                // This point is only the scale pivot: the box center moved up and
                                // left by half the label size. Image.draw still centers the bitmap
                                // on the image's own x and y.
                                centerX = (box.getX() + scratchPoint.x) / 2 - imageScale / 2;
                                centerY = (box.getY() + scratchPoint.y) / 2 - imageScale / 2;

                                c.save();
                                if(i.isScaled()) {
                                    // Scaled label images shrink by 0.5/scale, so at scale 2 a
                                    // bitmap draws at a quarter of its size.
                                    c.scale(0.5f / scale, 0.5f / scale, centerX, centerY);
                                }
                                i.draw(c);
                                c.restore();
                            }
                        }

                        else {

                            // Other images get a counter-scale factor: half the width over scale,
                            // capped at maxImageScale, then divided by the width. A 64-pixel
                            // bitmap at scale 2 gives 16/64 = 0.25; at scale 0.25 it gives 128,
                            // which is capped to 96 and becomes 1.5.
                            imageScale = 0.5f * (1/scale) * (i.getBitmap().getWidth());

                            if(imageScale > maxImageScale) {
                                imageScale = maxImageScale;
                            }

                            imageScale = imageScale / (i.getBitmap().getWidth());

                            // Flipped images turn by the negated view rotation, others by their
                            // own rotation, and unrotated ones only get the scale.
                            if(i.isFlipped()) {
                                c.save();
                                if(i.isScaled()) {
                                    c.scale(imageScale, imageScale, i.getX(), i.getY());
                                }
                                c.rotate(rotation * -1, i.getX(), i.getY());
                                i.draw(c);
                                c.restore();
                            }
                            else if(i.getRotation() != 0) {
                                c.save();
                                if(i.isScaled()) {
                                    c.scale(imageScale, imageScale, i.getX(), i.getY());
                                }
                                c.rotate(i.getRotation(), i.getX(), i.getY());
                                i.draw(c);
                                c.restore();
                            }
                            else {
                                c.save();
                                if(i.isScaled()) {
                                    c.scale(imageScale, imageScale, i.getX(), i.getY());
                                }
                                i.draw(c);
                                c.restore();
                            }
                        }
                    }
                }
                for (final Polyline line : l.getLines()) {

                    // Lines are drawn whenever they are selected; their visible flag is not
                    // checked.
                    if (line.isSelected()) {

                        line.draw(c);
                    }
                }

                // Markers turn about their center: by the negated view rotation when flipped,
                // otherwise by their own rotation.
                for (final PulseMarker marker : l.getMarkers()) {

                    if (marker.isSelected()) {

                        scratchPoint.set(marker.getX(), marker.getY());

                        c.save();
                        if(marker.isFlipped()) {
                            c.rotate(rotation * -1, scratchPoint.x + (marker.getWidth2() / 2), scratchPoint.y + (marker.getHeight2() / 2));
                        } else if(marker.getRotation() != 0) {
                            c.rotate(marker.getRotation(), scratchPoint.x + (marker.getWidth2() / 2), scratchPoint.y + (marker.getHeight2() / 2));
                        }

                        // Each selected marker that is drawn calls computeFps and adds one
                        // timestamp; the result is stored in fps before drawFrame receives it.
                        marker.drawFrame(c, scale, fps = computeFps());

                        c.restore();
                    }
                }
            }

            // Groups are drawn for every layer, whether or not the layer is visible, when they are
            // selected and their visible flag is false.
            for (final Group g : l.getGroups()) {

                if (g.isSelected() && !g.isVisible()) {

                    // counterScale is 2/scale; the parameter scale itself is left unchanged for
                    // the rest of the pass.
                    counterScale = 2/scale;

                    c.save();
                    if(g.isScaled()) {
                        // Scaled groups shrink by 2/scale about the center of their x, y, width
                        // and height box, and rotation uses the same pivot.
                        c.scale(counterScale, counterScale, g.getX() + (g.getWidth2() / 2), g.getY() + (g.getHeight2() / 2));
                    }
                    if(g.isFlipped()) {
                        c.rotate(rotation * -1, g.getX() + (g.getWidth2() / 2), g.getY() + (g.getHeight2() / 2));
                        g.draw(c);
                    }
                    else if(g.getRotation() != 0) {
                        c.rotate(g.getRotation(), g.getX() + (g.getWidth2() / 2), g.getY() + (g.getHeight2() / 2));
                        g.draw(c);
                    }
                    else {
                        g.draw(c);
                    }
                    c.restore();
                }
            }

            // Every view of every layer is drawn, with no selection or visibility check; the
            // canvas is moved to the view's left and top so the view draws in its own coordinates.
            for(final View v : l.getViews()){

                c.save();
                c.translate(v.getLeft(), v.getTop());

                if(v.getRotation() != 0) {
                    // The rotation pivot is the middle of the view's bottom edge, taken from its
                    // measured size.
                    c.rotate(v.getRotation(), v.getMeasuredWidth() / 2, v.getMeasuredHeight());
                    v.draw(c);
                }
                else {
                    v.draw(c);
                }

                c.restore();
            }

            // Elements are drawn when selected, regardless of their visible flag, with scale and
            // rotation pivoting on their x and y.
            for(final Element e : l.getElements()){

                if(e.isSelected()) {
                    counterScale = 2 / scale;

                    c.save();
                    if (e.isScaled()) {
                        c.scale(counterScale, counterScale, e.getX(), e.getY());
                    }
                    if (e.isFlipped()) {
                        c.rotate(rotation * -1, e.getX(), e.getY());
                    } else if (e.getRotation() != 0) {
                        c.rotate(e.getRotation(), e.getX(), e.getY());
                    }

                    e.draw(c);

                    c.restore();
                }
            }
        }
    }

    /**
     * Estimates frames per second from frameTimes, a list of nanosecond stamps seeded at
     * construction and trimmed to 100. The span runs from the oldest stamp to now and is taken
     * before the new stamp is added. With stamps 1/60 s apart and a full window, the oldest is
     * 100/60 s back, trimming leaves 100 entries, and 100 / 1.667 gives 60. Returns 0 when no time
     * has passed.
     */
    private int computeFps(){

        long frameStartTime = System.nanoTime();
        double elapsedTime = (frameStartTime - frameTimes.getFirst()) / 1e9;
        frameTimes.addLast(frameStartTime);
        if (frameTimes.size() > 100)
            frameTimes.removeFirst();
        return  (int) (elapsedTime > 0 ?
                Math.round(frameTimes.size() / elapsedTime) : 0);
    }

    // sorts the layers by ascending z-index
    public synchronized void sortLayers() {
        // Sorting a copy and refilling reorders the same list object that getLayers hands out.
        // Collections.sort is stable, so layers with equal z-index keep their insertion order.
        List<Layer> items = Arrays.asList(layers.toArray(new Layer[0]));
        Collections.sort(items, new Comparator<Layer>() {
            public int compare(Layer o1, Layer o2) {
                int zIndex1 = o1.getZIndex();
                int zIndex2 = o2.getZIndex();
                return zIndex1 - zIndex2;
            }
        });
        layers.clear();
        layers.addAll(items);
    }

    /**
     * Renders the Units layer's selected shapes into a bitmap sized to bbox, which draw places at
     * bbox's top-left. A box with left 100, top 50 and size 300.4 by 200.6 gives a 300 by 201
     * bitmap, and a path point at (120, 70) lands at (20, 20).
     */
    public void cacheUnits(RectF bbox) {

        if(bbox.width() != 0 && bbox.height() != 0) {

            origin = new PointF(bbox.left, bbox.top);
            Matrix matrix = new Matrix();
            // Each shape's path is moved by the negated box origin, drawn, then moved back with
            // the inverse, so the path is changed in place while it is drawn and the two
            // transforms must stay paired.
            matrix.postTranslate(-bbox.left, -bbox.top);
            Matrix inverseMatrix = new Matrix(matrix);
            // Inverts the copy in place, giving a translation by the box origin.
            inverseMatrix.invert(inverseMatrix);
            unitsCache = Bitmap.createBitmap(
                    Math.round(bbox.width()), Math.round(bbox.height()),
                    Bitmap.Config.ARGB_8888);
            Canvas unitsCacheCanvas = new Canvas(unitsCache);
            Layer unitsLayer = findLayer("Units");
            if (unitsLayer != null) {
                Iterator<Shape> i = Arrays.asList(unitsLayer.getShapes()).iterator();
                while (i.hasNext()) {
                    Shape s = i.next();
                    // Only selected shapes go into the cache; their visible flag is not checked
                    // here.
                    if (s.isSelected()) {
                        s.getPath().transform(matrix);
                        s.draw(unitsCacheCanvas);
                        s.getPath().transform(inverseMatrix);
                    }
                }
            }
        }
        else {
            unitsCache = null;
        }
    }

}
