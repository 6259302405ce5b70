/*
 * Draws a list of shapes as one item that starts selected, flipped and scaled, and passes its
 * selection down to every child shape.
 */
package unnamed;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Iterator;

public class Group extends Element {
    private ArrayList<Shape> shapes;

    public Group() {
        super();
        initialize();
    }

    /**
     * The shape list must exist before setSelected runs, because the overridden setSelected
     * iterates it.
     */
    private void initialize(){
        shapes = new ArrayList<>();
        setSelected(true);
        setFlipped(true);
        setScaled(true);
    }

    public ArrayList<Shape> getShapes() {
        return shapes;
    }

    @Override
    public void setSelected(boolean s) {
        // this will allow the group to manage the selection of all its child elements
        super.setSelected(s);
        Iterator<Shape> e = shapes.iterator();
        while (e.hasNext()) {
            Shape shape = e.next();
            shape.setSelected(s);
        }
    }

    @Override
    public void draw(Canvas c) {
        // Children draw in list order, under whatever scale and rotation the renderer set for the
        // group.
        Iterator<Shape> it = shapes.iterator();
        while (it.hasNext()) {
            Shape shape = it.next();
            shape.draw(c);
        }
    }
}
