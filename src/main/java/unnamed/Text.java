/*
 * Draws a single string with a centered, anti-aliased black paint; texts start flipped, selected
 * and unscaled.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class Text extends Element {
    private TintPaint paint;

    private Rect textBounds;

    private String text = "";

    public Text() {
        super();
        initialize();
    }

    private void initialize(){
        paint = new TintPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);

        textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);

        setFlipped(true);
        setSelected(true);
        setScaled(false);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void draw(Canvas c) {
        // Drawing is skipped when x or y is exactly 0, so text placed at either zero coordinate
        // never shows.
        if(text != null && getX() != 0 && getY() != 0) // making sure we have a valid text and (x,y) pair
            c.drawText(text, getX(), getY(), paint);
    }

    /**
     * Draws at the given point but still checks the element's own x and y.
     */
    public void drawAt(Canvas c, float x, float y){
        if(text != null && getX() != 0 && getY() != 0) // making sure we have a valid text and (x,y) pair
            c.drawText(text, x, y, paint);
    }

    /**
     * Measures the current text into the same Rect on each call, so every caller gets that one
     * object; text must not be null.
     */
    public Rect getTextBounds(){
        paint.getTextBounds(text, 0, text.length(), textBounds);

        return  textBounds;
    }
}
