/*
 * Abstract source of typefaces and bitmaps whose defaults return null or false, reporting nothing
 * available until a subclass overrides them.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Typeface;

public abstract class ResourceProvider {
    public Typeface loadTypeface(String fontFamily, int style, String variant) { return null; }

    public Bitmap loadBitmap(String url) { return null; }

    public boolean hasResource(String url) { return false; }
}
