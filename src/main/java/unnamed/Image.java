/*
 * Draws a bitmap centered on the element's x and y; images start selected and scaled.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class Image extends Element {
    private Paint paint;

    private Bitmap bitmap;

    public Image() {
        super();
        initialize();
    }

    private void initialize(){
        setSelected(true);
        setScaled(true);
    }

    @Override
    public void draw(Canvas c) {
        // Without a bitmap nothing is drawn. Half sizes use integer division, so a 63-pixel-wide
        // bitmap is offset by 31.
        if(bitmap != null) {
            c.drawBitmap(bitmap,
                    getX()-getBitmap().getWidth()/2,
                    getY()-getBitmap().getHeight()/2,
                    paint);
        }
    }

    public Bitmap getBitmap() {
        return  bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
