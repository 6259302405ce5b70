/*
 * Base drawable item for the renderer: position, size, rotation, a property bag and four flags
 * that decide whether and how it is drawn. Numeric fields start at zero and flags at false;
 * subclasses set their own flag defaults and override draw. The renderer applies scale and
 * rotation to the canvas before calling draw.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.HashMap;

public class Element {

    private RectF frame;

    /**
     * Free-form properties keyed by name, each holding an array of values; the renderer reads
     * lbox-shape and transform from here and uses element zero.
     */
    private HashMap<String, Object[]> properties = new HashMap<>();
    private String label;
    private int id;
    private float x;
    private float y;
    private float width;
    private float height;
    private float rotation;
    private boolean visible;
    private boolean selected;
    private boolean scaled;
    private boolean flipped;

    /**
     * Returns null for a key that was never set.
     */
    public Object[] getProperty(String key){
        return properties.get(key);
    }

    /**
     * Stores the varargs array under the key and replaces any earlier values; calling it with no
     * values stores an empty array.
     */
    public void setProperty(String key, Object... values){
        properties.put(key, values);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth2() {
        return width;
    }

    public void setWidth2(float width) {
        this.width = width;
    }

    public float getHeight2() {
        return height;
    }

    public void setHeight2(float height) {
        this.height = height;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) { this.flipped = flipped; }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible){
        this.visible = visible;
    }

    /**
     * Culled is the visible flag under another name: the renderer skips an item while it is set.
     */
    public void setCulled(boolean culled){
        setVisible(culled);
    }

    public RectF getFrame() {
        return frame;
    }

    public void setFrame(RectF f){
        frame = f;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean s){
        selected = s;
    }

    public boolean isScaled() {
        return scaled;
    }

    public void setScaled(boolean s){
        scaled = s;
    }

    /**
     * Draws nothing by default and is meant to be overridden; drawFrame is the hook the renderer
     * uses for markers.
     */
    public void draw(Canvas c){}

    public void drawFrame(Canvas c, float scale, int fps){}
}
