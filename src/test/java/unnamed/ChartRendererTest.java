/*
 * Renders a ChartRenderer into bitmaps with Maps.draw at a given scale and rotation, then reads
 * pixels to check what gets drawn and where. In every check, pixels are read at the map
 * coordinates of the objects, whatever scale is passed. The scale argument instead drives choices
 * such as using the unit cache, sizing text and images, and flipping text. Labels and image labels
 * are tied to a box shape through the "lbox-shape" property, and their placement depends on that
 * box rather than on their own x and y.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Maps.draw;
import static unnamed.Maps.inked;
import static unnamed.Maps.layer;
import static unnamed.Maps.rect;
import static unnamed.Maps.solid;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartRendererTest {

    private final ChartRenderer renderer = new ChartRenderer(7);

    @Test
    public void drawsVisibleLayersInZOrder() {
        layer(renderer, "Top", 2).addShape(rect(0, 0, 100, 100, Color.RED));
        layer(renderer, "Bottom", 1).addShape(rect(0, 0, 100, 100, Color.BLUE));
        Layer hidden = layer(renderer, "Hidden", 3);
        hidden.addShape(rect(0, 0, 100, 100, Color.GREEN));
        hidden.setVisible(false);

        // Top, at z 2, covers Bottom, at z 1, even though it was added first, and the hidden green
        // layer at z 3 is skipped.
        assertEquals(Color.RED, draw(renderer, 2, 0).getPixel(50, 50));
    }

    @Test
    public void skipsCulledShapes() {
        Shape culled = rect(0, 0, 100, 100, Color.RED);
        culled.setCulled(true);
        layer(renderer, "Rooms", 1).addShape(culled);

        // A culled shape is not drawn, so the white background shows through.
        assertEquals(Color.WHITE, draw(renderer, 2, 0).getPixel(50, 50));
    }

    @Test
    public void drawsUnitsFromTheCacheBelowTwiceTheThreshold() {
        Shape unit = rect(20, 20, 60, 60, Color.RED);
        layer(renderer, "units", 1).addShape(unit);
        // The cache takes the units as they are now. The colour change then shows which copy is
        // drawn: the cached red one at scale 1.9, and the live blue one from scale 2.
        renderer.cacheUnits(new RectF(20, 20, 60, 60));
        unit.getPaint().setColor(Color.BLUE);

        assertEquals(Color.RED, draw(renderer, 1.9f, 0).getPixel(40, 40));
        assertEquals(Color.BLUE, draw(renderer, 2f, 0).getPixel(40, 40));

        // An empty rectangle leaves nothing cached, so the live blue unit is drawn even at scale
        // 1.
        renderer.cacheUnits(new RectF());
        assertEquals(Color.BLUE, draw(renderer, 1f, 0).getPixel(40, 40));
    }

    @Test
    public void drawsAUnitLabelOnlyWhenItFitsItsBox() {
        Layer labels = layer(renderer, "Text-Unit-Labels", 1);
        labels.addText(label("Room", rect(0, 0, 100, 40, Color.WHITE)));
        // The second box is only 10 by 8 units, too small for "Room", so nothing is drawn around
        // it.
        labels.addText(label("Room", rect(120, 100, 130, 108, Color.WHITE)));

        Bitmap b = draw(renderer, 1, 0);
        assertTrue(inked(b, 0, 0, 100, 40) > 0);
        assertEquals(0, inked(b, 100, 80, 150, 130));
    }

    @Test
    public void turnsAUnitLabelWithItsBox() {
        Shape box = rect(0, 0, 40, 100, Color.WHITE);
        Matrix turn = new Matrix();
        turn.setRotate(30);
        // The box carries a 30-degree rotation in its "transform" property, and the label turns
        // with it.
        box.setProperty("transform", turn);
        layer(renderer, "Text-Unit-Labels", 1).addText(label("Hall", box));

        // A tall box turns the label a quarter turn less the box's angle: 60 degrees here, so
        // the label spans more rows than its upright height.
        Bitmap b = draw(renderer, 1, 0);
        int rows = 0;
        for (int y = 0; y < 100; y++)
            if (inked(b, 0, y, 60, y + 1) > 0) rows++;
        assertTrue("rows " + rows, rows > 15);
    }

    private static Text text(String s, float x, float y) {
        Text t = new Text();
        t.setText(s);
        t.setX(x);
        t.setY(y);
        return t;
    }

    private static Text label(String s, Shape box) {
        Text t = text(s, 1, 1);
        // The text's own position of 1, 1 is not where it is drawn; the box decides the placement.
        t.setProperty("lbox-shape", box);
        return t;
    }

    @Test
    public void drawsAUnitImageLabelInsideItsBox() {
        Layer images = layer(renderer, "Image-Unit-Labels", 1);
        images.addImage(image(120, 120, solid(16, Color.BLUE), rect(100, 100, 140, 140, Color.WHITE)));
        // The second box is only 6 units square, and the check below expects nothing drawn near
        // it.
        images.addImage(image(30, 30, solid(16, Color.BLUE), rect(27, 27, 33, 33, Color.WHITE)));

        Bitmap b = draw(renderer, 1, 0);
        // Half size, pivoting half the label size up and left of the box centre.
        assertEquals(Color.BLUE, b.getPixel(118, 118));
        assertEquals(Color.WHITE, b.getPixel(125, 125));
        assertEquals(0, inked(b, 0, 0, 60, 60));
    }

    @Test
    public void capsOtherImagesAtTheirMaximumSize() {
        layer(renderer, "Icons", 1).addImage(image(100, 100, solid(64, Color.BLUE), null));

        // At scale 0.25 the icon would be 128 px; it is capped at 96.
        Bitmap b = draw(renderer, 0.25f, 0);
        // The capped 96-pixel icon, centred on 100, spans 52 to 148, so x 53 is blue and x 50 is
        // white. At 128 pixels, x 50 would have been covered too.
        assertEquals(Color.BLUE, b.getPixel(53, 100));
        assertEquals(Color.WHITE, b.getPixel(50, 100));
    }

    private static Image image(float x, float y, Bitmap bitmap, Shape box) {
        Image i = new Image();
        i.setBitmap(bitmap);
        i.setX(x);
        i.setY(y);
        // Without a box, the image is placed and sized as an ordinary image rather than a unit
        // label.
        if (box != null) i.setProperty("lbox-shape", box);
        return i;
    }

    @Test
    public void drawsTextsLinesGroupsViewsAndElements() {
        Layer l = layer(renderer, "Things", 1);
        Text t = text("Exit", 30, 30);
        l.addText(t);

        Polyline line = new Polyline();
        Path path = new Path();
        path.moveTo(0, 100);
        path.lineTo(200, 100);
        line.setPath(path);
        line.setPoints(new PointF[]{new PointF(0, 100), new PointF(200, 100)});
        // The line is marked selected and given a stroke paint so that it is drawn as a 4-wide
        // green stroke along y 100.
        line.setSelected(true);
        line.paint = new TintPaint();
        line.paint.setStyle(android.graphics.Paint.Style.STROKE);
        line.paint.setStrokeWidth(4);
        line.paint.setColor(Color.GREEN);
        l.addLine(line);

        Group g = new Group();
        g.getShapes().add(rect(120, 20, 160, 60, Color.RED));
        g.getShapes().add(rect(140, 20, 180, 60, Color.BLUE));
        // The second shape is drawn over the first where they overlap, so x 150 reads blue.
        g.setFrame(new RectF(120, 20, 180, 60));
        l.addGroup(g);

        View v = new View(RuntimeEnvironment.getApplication());
        v.setBackgroundColor(Color.MAGENTA);
        // The view is drawn where it was laid out, at 10, 150 to 30, 170.
        v.layout(10, 150, 30, 170);
        l.addView(v);

        // Shapes added to the elements list are drawn like the others.
        l.getElements().add(rect(150, 150, 170, 170, Color.CYAN));

        Bitmap b = draw(renderer, 2, 0);
        assertTrue(inked(b, 10, 15, 50, 35) > 0);
        assertEquals(Color.GREEN, b.getPixel(100, 100));
        assertEquals(Color.RED, b.getPixel(130, 40));
        assertEquals(Color.BLUE, b.getPixel(150, 40));
        assertEquals(Color.MAGENTA, b.getPixel(20, 160));
        assertEquals(Color.CYAN, b.getPixel(160, 160));
    }

    @Test
    public void unselectingAGroupUnselectsItsShapes() {
        Group g = new Group();
        Shape s = rect(120, 20, 160, 60, Color.RED);
        g.getShapes().add(s);
        g.setFrame(new RectF(120, 20, 160, 60));
        layer(renderer, "Icons", 1).addGroup(g);

        // Unselecting the group also unselects its shape, which is then not drawn.
        g.setSelected(false);

        assertFalse(s.isSelected());
        assertEquals(Color.WHITE, draw(renderer, 2, 0).getPixel(140, 40));
    }

    @Test
    public void flipsTextUpsideDownPastAQuarterTurn() {
        Text t = text("Exit", 100, 100);
        layer(renderer, "Labels", 1).addText(t);

        // Upright the text stands above its baseline; turned 180 degrees, below it.
        Bitmap upright = draw(renderer, 2, 0);
        assertTrue(inked(upright, 80, 85, 120, 100) > 0);
        assertEquals(0, inked(upright, 80, 101, 120, 115));

        // At 120 degrees, past a quarter turn, the text is flipped so its ink falls below the
        // baseline at y 100.
        Bitmap turned = draw(renderer, 2, 120);
        assertEquals(0, inked(turned, 80, 85, 120, 99));
        assertTrue(inked(turned, 80, 100, 120, 115) > 0);

        // Text that is not to be flipped stays upright, turned either way.
        t.setFlipped(false);
        Bitmap kept = draw(renderer, 2, -120);
        assertTrue(inked(kept, 80, 85, 120, 100) > 0);
        assertEquals(0, inked(kept, 80, 101, 120, 115));
    }

    @Test
    public void counterScalesScaledText() {
        Text t = text("Exit", 100, 100);
        t.setScaled(true);
        layer(renderer, "Labels", 1).addText(t);

        // At scale 4 the text draws at half its size at scale 2: a quarter of the area.
        assertTrue(inked(draw(renderer, 2, 0), 0, 0, 200, 200) > 2 * inked(draw(renderer, 4, 0), 0, 0, 200, 200));
    }

    @Test
    public void bordersAShapeInItsTint() {
        Shape tinted = rect(20, 20, 80, 80, Color.YELLOW);
        tinted.getPaint().setStrokeWidth(6);
        tinted.getPaint().setTint(Color.BLUE);
        Shape plain = rect(120, 20, 180, 80, Color.YELLOW);
        plain.getPaint().setStrokeWidth(6);
        layer(renderer, "Rooms", 1).addShape(tinted);
        renderer.findLayer("Rooms").addShape(plain);

        Bitmap b = draw(renderer, 2, 0);
        // The tinted shape's edge at x 20 is blue, while its inside stays yellow.
        assertEquals(Color.BLUE, b.getPixel(20, 50));
        assertEquals(Color.YELLOW, b.getPixel(50, 50));
        assertEquals(Color.YELLOW, b.getPixel(120, 50));
        // The untinted shape's edge at x 120 keeps its fill colour, and at x 118, just outside,
        // the background is still white.
        assertEquals(Color.WHITE, b.getPixel(118, 50));
    }

    @Test
    public void findsLayersByNameAndSortsThemStably() {
        Layer a = layer(renderer, "Units", 2);
        Layer b = layer(renderer, null, 1);
        Layer c = layer(renderer, "Labels", 2);
        Layer d = layer(renderer, "Background", 0);

        // The lookup ignores case, and a name that is not present gives null.
        assertSame(a, renderer.findLayer("UNITS"));
        assertNull(renderer.findLayer("Doors"));

        renderer.sortLayers();
        // Sorting orders by z and keeps insertion order for equal z, so Units stays ahead of
        // Labels.
        assertEquals(List.of(d, b, a, c), renderer.getLayers());

        // An unnamed layer draws like any other, with or without the units cached.
        b.addText(new Text());
        // The layer with a null name gets an empty text and a blue image, and the image must draw
        // both before and after units are cached.
        b.addImage(image(100, 100, solid(16, Color.BLUE), null));
        assertEquals(Color.BLUE, draw(renderer, 1, 0).getPixel(100, 100));
        renderer.cacheUnits(new RectF(0, 0, 10, 10));
        assertEquals(Color.BLUE, draw(renderer, 1, 0).getPixel(100, 100));
    }

    @Test
    public void closesTheRingOfEdges() {
        Shape s = rect(0, 0, 10, 10, Color.RED);
        // For the square built by rect, there are four edges, and the last one runs from the final
        // corner back to the first, closing the ring.
        List<PointF> last = s.getEdges().get(3);
        assertEquals(4, s.getEdges().size());
        assertEquals(new PointF(0, 10), last.get(0));
        assertEquals(new PointF(0, 0), last.get(1));
    }
}
