/*
 * Named container for one z-index slot of drawable items, with a separate list for each kind.
 * Groups, images, shapes, texts, lines and views are added through add methods and read back as
 * fresh arrays, so a caller iterating them is not affected by later additions. Markers and
 * elements have no add method and are returned as the live lists. The renderer picks out special
 * layers by name and orders drawing by z-index.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;

public class Layer {
    private String name;
    private boolean visible;
    private boolean locked;
    /**
     * Fixed at construction; sortLayers orders by it, lowest first.
     */
    private int zIndex;
    private ArrayList<Group> groups;
    private ArrayList<Image> images;
    private ArrayList<Shape> shapes;
    private ArrayList<Text> texts;
    private ArrayList<Polyline> lines;
    private ArrayList<View> views;
    private ArrayList<Element> elements;
    private ArrayList<PulseMarker> markers;

    /**
     * A new layer is visible and unlocked, with no items.
     */
    public Layer(String name, int zIndex) {
        this.name = name;
        this.zIndex = zIndex;
        visible = true;
        groups = new ArrayList<>();
        images = new ArrayList<>();
        shapes = new ArrayList<>();
        texts = new ArrayList<>();
        lines = new ArrayList<>();
        views = new ArrayList<>();
        elements = new ArrayList<>();
        markers = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void addGroup(Group g) {
        groups.add(g);
    }

    public void addImage(Image i) {
        images.add(i);
    }

    public void addShape(Shape s) {
        shapes.add(s);
    }

    public void addText(Text t) {
        texts.add(t);
    }

    public void addLine(Polyline l) {
        lines.add(l);
    }

    public void addView(View v) {
        views.add(v);
    }

    /**
     * Each array getter copies into a new array sized to the list.
     */
    public Group[] getGroups() {
        return groups.toArray(new Group[groups.size()]);
    }

    public Image[] getImages() {
        return images.toArray(new Image[images.size()]);
    }

    public Shape[] getShapes() {
        return shapes.toArray(new Shape[shapes.size()]);
    }

    public Text[] getTexts() {
        return texts.toArray(new Text[texts.size()]);
    }

    public Polyline[] getLines() {
        return lines.toArray(new Polyline[lines.size()]);
    }

    public View[] getViews() {
        return views.toArray(new View[views.size()]);
    }


    /**
     * The live list is returned, so callers add markers through it and the renderer sees the
     * changes directly.
     */
    public ArrayList<PulseMarker> getMarkers() {
        return  markers;
    }

    public ArrayList<Element> getElements() {
        return  elements;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getZIndex() {
        return zIndex;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
