package display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for a device's display, not a real one: a Robolectric shadow of SurfaceView whose
 * holder has a valid surface and hands out, for each frame, a Canvas on a Bitmap the size of the
 * view. Robolectric's own holder has no surface, so MapView's render loop could draw nothing.
 * The last posted frame can be read back.
 */
@Implements(SurfaceView.class)
public class StandInSurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final Display display = new Display();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return display;
    }

    /** The holder: each frame is drawn on a new bitmap, which is left untouched once posted. */
    public class Display extends FakeSurfaceHolder {
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };
        private Bitmap drawing;
        private Bitmap posted;
        private int frames;

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            drawing = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                    Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            posted = drawing;
            frames++;
            notifyAll();
        }

        public synchronized int getFrameCount() {
            return frames;
        }

        /** Waits until more than count frames are posted, or the timeout passes; returns the last. */
        public synchronized Bitmap awaitFrame(int count, long timeoutMillis) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMillis;
            while (frames <= count && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return posted;
        }
    }
}
