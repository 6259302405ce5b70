/*
 * Displays a map held by a ChartRenderer on a SurfaceView and turns touch gestures into changes of
 * one shared transform, mapMatrix, which maps map coordinates to screen pixels. start launches a
 * loop in run that calls updateState, which steps any TransformAnimator, fires rotate, scale and
 * pan listeners on change and marks elements culled against prevViewport, and then drawFrame,
 * which advances a fling, clamps the view to bounds and draws. On the UI thread, onTouchEvent
 * feeds RotationDetector, handleTouch (drag and pinch) and a GestureDetectorCompat whose listener
 * maps taps into map coordinates, hit-tests them and notifies listeners and EventBus. mapMatrix is
 * also the monitor held while the transform is changed or read across the two threads, and changes
 * are followed by updateMatrix, which refreshes inverseMatrix and viewport. setCurrentMapDrawable
 * has to run before anything is drawn, because it sets unitSize, bounds and minScale.
 */
package com.zentario.jmapandroidsdk.rendering_engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.OverScroller;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import unnamed.Attributes;
import unnamed.ChartRenderer;
import unnamed.Element;
import unnamed.ElementInfo;
import unnamed.Group;
import unnamed.Image;
import unnamed.Layer;
import unnamed.MatrixUtils;
import unnamed.Placement;
import unnamed.PulseMarker;
import unnamed.RotationDetector;
import unnamed.Shape;
import unnamed.Text;

/**
 * Handles display for the JMap view, this holds a ChartRenderer to draw itself.
 */
public class MapView extends SurfaceView implements Runnable
{
    /**
     * Detects single-pointer gestures (tap, double tap, long press, fling); onTouchEvent feeds it
     * only while one pointer is down, no rotation is in progress and locked is false.
     */
    private GestureDetectorCompat gestureDetector;
    private RotationDetector rotationDetector;
    /**
     * Null until setCurrentMapDrawable runs; drawFrame, updateState and dispatchTap skip their
     * work while it is null. It is also the monitor that updateState and hitTest hold while
     * walking its layers.
     */
    private ChartRenderer mapDrawable;

    /**
     * Optional listeners; a null listener means the event is not delivered. For single taps the
     * JMAP_VIEW_TAP EventBus post does not depend on tapListener.
     */
    private DoubleTapListener doubleTapListener;
    private TapListener tapListener;
    private ScaleListener scaleListener;
    private RotateListener rotateListener;
    private PanListener panListener;
    private LongPressListener longPressListener;

    /**
     * All three start true in init. panEnabled gates drags and flings, scaleEnabled gates pinches,
     * and rotateEnabled gates both recording and applying rotation; while any of them is true a
     * touch cancels a running animation.
     */
    private boolean rotateEnabled;
    private boolean panEnabled;
    private boolean scaleEnabled;
    /**
     * When true, onTouchEvent stops passing events to gestureDetector, so taps, long presses and
     * flings are not detected, while drags and pinches still go through handleTouch.
     */
    private boolean locked = false;

    /**
     * Created by start and joined by stop.
     */
    private Thread renderThread = null;
    private SurfaceHolder surfaceHolder;
    /**
     * Volatile so that the false written by stop on the UI thread is seen by the loop in run on
     * the render thread.
     */
    private volatile boolean running;
    /**
     * Holds a canvas only between lockCanvas and unlockCanvasAndPost within one drawFrame call.
     */
    private Canvas canvas;

    /**
     * Loop rate of the last render pass, 1000 divided by its length in milliseconds with integer
     * division; a 16 ms pass gives 62.
     */
    private long fps;


    /**
     * Rebuilt by setCurrentMapDrawable and reset before each group or image frame is scaled in
     * updateState.
     */
    Matrix cullMatrix; //Matrix used to scale frames for viewport culling
    /**
     * Map-to-screen transform applied to the canvas in drawFrame; every gesture, fling, clamp and
     * animation edits this one object.
     */
    Matrix mapMatrix = new Matrix();
    /**
     * Snapshot taken when a drag or pinch starts; each move rebuilds mapMatrix from it instead of
     * adding small increments, so rounding does not pile up.
     */
    Matrix savedMatrix = new Matrix();
    /**
     * Screen position the current drag offset is measured from.
     */
    PointF downPoint = new PointF();
    /**
     * Midpoint of the first two pointers when the pinch began; the pinch scales around it.
     */
    PointF pivotPoint = new PointF();
    /**
     * Finger distance at the start of the pinch; each move scales by current span divided by this
     * value.
     */
    float lastSpan = 1f;
    /**
     * 0 means no gesture, 1 a one-finger drag that began with ACTION_DOWN, 2 a pinch that began
     * when a second pointer landed more than 10 pixels from the first.
     */
    int touchMode = 0;

    /**
     * Scratch buffer for mapping a tap point through inverseMatrix without allocating.
     */
    private float[] touchPoints;
    /**
     * Inverse of mapMatrix, mapping screen pixels to map coordinates; refreshed only by
     * updateMatrix.
     */
    private Matrix inverseMatrix;
    /**
     * True between onRotationChanging and onRotationEnd of the RotationHandler; while true,
     * rotation is applied to the matrix and gestureDetector gets no events.
     */
    private boolean rotating;
    /**
     * Carries fling physics; drawFrame polls it each frame and turns its position change into
     * matrix translation.
     */
    private OverScroller scroller;
    /**
     * The scroller's position at the last fling frame.
     */
    private int flingX, flingY;
    private ArrayList<String> layerFilter;

    /**
     * The screen rectangle (0, 0, width, height) mapped through inverseMatrix, in map coordinates;
     * when the map is rotated it is the axis-aligned box around the rotated screen.
     */
    private RectF viewport;
    /**
     * Last rectangle that fitRect fitted into the view; it is left unchanged when the fit fails.
     */
    private RectF fitBounds;
    /**
     * Scale reached by the first fit in setCurrentMapDrawable; pinching cannot go below it, and
     * Units shapes are culled only above twice this value.
     */
    private float minScale;
    /**
     * -1 means no upper limit; only pinch scaling checks it.
     */
    private float maxScale;
    /**
     * lastRotation, lastScale and lastCenter hold what the listeners were last told. lastScale
     * starts at 0, so the first updateState after a scale is set fires onScale; lastRotation
     * starts at 0, so onRotate first fires only for a non-zero angle.
     */
    private float lastRotation;
    private float lastScale;
    private PointF lastCenter;
    /**
     * Recomputed from mapMatrix and viewport at the start of each updateState.
     */
    private float currentRotation;
    private float currentScale;
    private PointF center;
    /**
     * Area the viewport may not leave, set by setCurrentMapDrawable to unitSize times -0.25
     * through 1.25 on both axes; for unitSize 1000 that is -250 to 1250. It stays empty until
     * then, and the clamps skip an empty rectangle.
     */
    private RectF bounds;
    /**
     * Set by any clamp that moved the matrix. drawFrame reads it to stop a fling, and the next
     * drag move reads it to rebase on the clamped matrix.
     */
    private boolean clamped;
    /**
     * Read through getWidth2 from the first shape of the Background layer; it sizes bounds, the
     * default fit rectangle and the fling limits.
     */
    private float unitSize;
    /**
     * Reused for every element tested so that culling allocates nothing per frame.
     */
    private RectF cullRect; //used for viewport culling
    /**
     * Filled across each frame before drawing; updateState refreshes it from the first Background
     * shape's paint color.
     */
    private int backgroundColor;
    /**
     * Scratch value for the stroke width of the shape being culled.
     */
    private float strokeWidth;
    /**
     * Snapshot of viewport that culling tests against. It is refreshed on touch down and up, on
     * each fling frame, after fits, transforms and animation steps, but not on drag moves, so
     * during a drag culling keeps using the view as it was at touch down.
     */
    private RectF prevViewport;
    /**
     * Union of every Units layer shape frame; it is handed to cacheUnits.
     */
    private RectF unitsBounds;
    /**
     * Makes only the first setCurrentMapDrawable call fit the view and set minScale; later maps
     * keep the current transform.
     */
    private boolean firstLoad;

    /**
     * Constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public MapView(Context context)
    {
        super(context);
        // Both constructors share init, so the detectors, scroller and scratch objects exist
        // whichever way the view is built.
        init(context);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is
     * called when a view is being constructed from an XML file, supplying
     * attributes that were specified in the XML file.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public MapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }


    /**
     * Initialize the view, run once when constructed
     *
     * @param context context used to create the scroller
     */
    private void init(Context context)
    {
        lastCenter = new PointF();
        center = new PointF();
        layerFilter = new ArrayList<>();
        // The handler writes the rotation and rotating fields that onTouchEvent reads after
        // passing each event to this detector.
        rotationDetector = new RotationDetector(new RotationHandler());
        // GestureListener turns single-pointer events into fling, tap, double tap and long press
        // callbacks.
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureListener());

        rotateEnabled = true;
        panEnabled = true;
        scaleEnabled = true;

        // drawFrame checks this holder's surface for validity before each lockCanvas.
        surfaceHolder = getHolder();
        inverseMatrix = new Matrix();

        touchPoints = new float[2];

        rotating = false;

        scroller = new OverScroller(context);
        // Higher friction makes the scroller decelerate faster, so flings end sooner.
        scroller.setFriction(0.5f);

        viewport = new RectF();
        fitBounds = new RectF();
        // -1 marks maxScale as unset; handleTouch tests for -1 before using it as a cap.
        maxScale = -1;
        bounds = new RectF();
        clamped = false;
        cullRect = new RectF();
        lastRotation = 0;
        lastScale = 0;
        prevViewport = new RectF();
        firstLoad = true;
        // pointerUp starts false so the first single-finger touch reaches gestureDetector.
        pointerUp = false;
    }


    /**
     * Set when any non-last pointer lifts and cleared only by the next ACTION_DOWN, so once a
     * second finger has been lifted, gestureDetector gets nothing until every finger is up and a
     * new touch starts.
     */
    private boolean pointerUp;

    /**
     * Get the current ChartRenderer that the View is rendering
     *
     * @return ChartRenderer instance currently set
     */
    public ChartRenderer getCurrentMapDrawable()
    {
        return mapDrawable;
    }

    /**
     * Set the ChartRenderer for the View to use, this will cache all the units and, on first load, set the map
     * transform to fit the provided drawable
     *
     * @param md Map renderer the view will use to draw itself
     */
    public void setCurrentMapDrawable(ChartRenderer md)
    {

        // A new rectangle on each call, so units of a previous map do not widen the bounds handed
        // to cacheUnits.
        unitsBounds = new RectF();
        Layer units = md.findLayer("Units");

        // Without a Units layer unitsBounds stays empty.
        if (units != null)
        {
            for (Shape s : units.getShapes())
            {
                unitsBounds.union(s.getFrame());
            }
        }

        // Requires a Background layer holding at least one shape; without one these lines throw.
        unitSize = md.findLayer("Background").getShapes()[0].getWidth2();
        backgroundColor = md.findLayer("Background").getShapes()[0].getPaint().getColor();

        // Created before mapDrawable is assigned, since updateState culls groups and images with
        // it as soon as mapDrawable is non-null.
        cullMatrix = new Matrix();

        mapDrawable = md;
        mapDrawable.cacheUnits(unitsBounds);
        // Lets the view wander a quarter of the map size past each edge; unitSize 1000 gives
        // bounds from -250 to 1250.
        bounds.set(unitSize * -.25f, unitSize * -.25f, unitSize * 1.25f, unitSize * 1.25f);
        if (firstLoad)
        {
            // Fits the middle half of the map, so for unitSize 1000 the rectangle 250 to 750 fills
            // the view, and minScale becomes the scale of that fit, the furthest a pinch can zoom
            // out.
            fitRect(new RectF(unitSize * .25f, unitSize * .25f, unitSize * .75f, unitSize * .75f));
            minScale = MatrixUtils.getScale(mapMatrix);
            firstLoad = false;
        }
        // Culling starts from the viewport the fit produced.
        prevViewport.set(viewport);
    }

    private TransformAnimator animator;

    /**
     * Runs on the render thread before each drawFrame: steps the animation, compares rotation,
     * scale and viewport center with their last values to fire listeners (so listeners are called
     * on the render thread), then sets the culled flag of selected elements in visible layers by
     * testing their frames against prevViewport.
     */
    private void updateState()
    {
        // Under the matrix lock, so a touch can't cancel the animation in the middle of a step.
        synchronized (mapMatrix)
        {
            if (animator != null && !animator.isFinished())
                animator.step();
        }

        // Rotation and scale come from mapMatrix, while the center is the middle of viewport in
        // map coordinates.
        currentRotation = MatrixUtils.getRotationDegrees(mapMatrix);
        currentScale = MatrixUtils.getScale(mapMatrix);
        center.x = viewport.centerX();
        center.y = viewport.centerY();
        // Exact float comparison, so any change at all, however small, fires the listener.
        if (currentRotation != lastRotation)
        {
            lastRotation = currentRotation;
            if (rotateListener != null)
            {
                rotateListener.onRotate(lastRotation);
            }
        }

        if (currentScale != lastScale)
        {
            lastScale = currentScale;
            if (scaleListener != null)
            {
                scaleListener.onScale(lastScale);
            }
        }
        if (center.x != lastCenter.x || center.y != lastCenter.y)
        {
            lastCenter.x = center.x;
            lastCenter.y = center.y;
            if (panListener != null)
            {
                panListener.onPan(lastCenter);
            }
        }

        // Layer scanning needs a drawable with a layer list; without one only the listener checks
        // above run.
        if (mapDrawable != null && mapDrawable.getLayers() != null)
        {
            synchronized (mapDrawable)
            {
                // Keeps the clear color in step with the Background layer's first shape if the
                // drawable changes it.
                Layer background = mapDrawable.findLayer("Background");
                if (background != null && background.getShapes().length > 0)
                    backgroundColor = background.getShapes()[0].getPaint().getColor();
                for (Layer layer : mapDrawable.getLayers())
                {
                    // Invisible layers are skipped and keep whatever culled flags they had before.
                    if (layer.isVisible())
                    {
                        // Culls selected unit text labels that fall outside the view frame.
                        if ("Text-Unit-Labels".equalsIgnoreCase(layer.getName()))
                        {
                            for (Text t : layer.getTexts())
                            {
                                if (t.isSelected())
                                {
                                    if (t.getProperty("lbox-shape")[0] != null)
                                    {
                                        Shape rect = (Shape) t.getProperty("lbox-shape")[0];
                                        if (rect.getFrame() != null)
                                        {
                                            cullRect.set(rect.getFrame());
                                            // RectF.intersects needs real overlap, so a box that
                                            // only touches the viewport edge counts as culled.
                                            if (RectF.intersects(prevViewport, cullRect))
                                            {

                                                t.setCulled(false);
                                            }
                                            else
                                            {
                                                t.setCulled(true);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Culls unit label images that fall outside the view frame.
                        if ("Image-Unit-Labels".equalsIgnoreCase(layer.getName()))
                        {
                            for (Image i : layer.getImages())
                            {
                                if (i.isSelected())
                                {
                                    if (i.getProperty("lbox-shape")[0] != null)
                                    {
                                        Shape rect = (Shape) i.getProperty("lbox-shape")[0];
                                        if (rect.getFrame() != null)
                                        {
                                            cullRect.set(rect.getFrame());
                                            if (RectF.intersects(prevViewport, cullRect))
                                            {
                                                i.setCulled(false);
                                            }
                                            else
                                            {
                                                i.setCulled(true);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            synchronized (mapMatrix)
                            {
                                // Shapes of the Units layer are only culled once zoomed past twice the minimum scale.
                                if (MatrixUtils.getScale(mapMatrix) > minScale * 2 || !"Units".equalsIgnoreCase(layer.getName()))
                                {
                                    for (Shape shape : layer.getShapes())
                                    {
                                        if (shape.isSelected())
                                        {
                                            if (shape.getFrame() != null)
                                            {
                                                cullRect.set(shape.getFrame());
                                                strokeWidth = shape.getPaint().getStrokeWidth();
                                                if (strokeWidth != 0)
                                                {
                                                    // A negative inset grows the frame by half the
                                                    // stroke on each side, so a stroke 4 wide adds 2 all
                                                    // round and an outline that only reaches into view
                                                    // is still drawn.
                                                    cullRect.inset(strokeWidth / 2 * -1, strokeWidth / 2 * -1);
                                                }
                                                if (RectF.intersects(prevViewport, cullRect))
                                                {
                                                    shape.setCulled(false);
                                                }
                                                else
                                                {
                                                    shape.setCulled(true);
                                                }
                                            }
                                        }
                                    }
                                }

                                // Determines if groups selected appear on the view frame.
                                float groupScale = 2 / MatrixUtils.getScale(mapMatrix);
                                // Each selected group is tested with its frame scaled by 2 divided
                                // by the map scale around its own center; at scale 4 the frame is
                                // halved. hitTest uses the same factor for scaled groups.
                                for (Group g : layer.getGroups())
                                {
                                    if (g.isSelected())
                                    {
                                        if (g.getFrame() != null)
                                        {
                                            cullRect.set(g.getFrame());
                                            cullMatrix.reset();
                                            cullMatrix.setScale(groupScale, groupScale, cullRect.centerX(), cullRect.centerY());
                                            cullMatrix.mapRect(cullRect);
                                            if (RectF.intersects(prevViewport, cullRect))
                                            {
                                                g.setCulled(false);
                                            }
                                            else
                                            {
                                                g.setCulled(true);
                                            }
                                        }
                                    }
                                }

                                // Determines if images appear on the view frame.
                                float imageScale = .5f / MatrixUtils.getScale(mapMatrix);
                                // Images are tested with frames scaled by 0.5 divided by the map
                                // scale around their centers; at scale 2 the frame shrinks to a
                                // quarter of its size on each axis.
                                for (Image image : layer.getImages())
                                {
                                    if (image.isSelected())
                                    {
                                        if (image.getFrame() != null)
                                        {
                                            cullRect.set(image.getFrame());
                                            cullMatrix.reset();
                                            cullMatrix.setScale(imageScale, imageScale, cullRect.centerX(), cullRect.centerY());
                                            cullMatrix.mapRect(cullRect);
                                            if (RectF.intersects(prevViewport, cullRect))
                                            {
                                                image.setCulled(false);
                                            }
                                            else
                                            {
                                                image.setCulled(true);
                                            }
                                        }
                                    }
                                }
                            }

                            // Determines if texts appear on the view frame.
                            for (Text t : layer.getTexts())
                            {
                                // Texts are tested by their own frame, unscaled, outside the
                                // mapMatrix lock.
                                if (t.isSelected())
                                {
                                    if (t.getFrame() != null)
                                    {
                                        cullRect.set(t.getFrame());
                                        if (RectF.intersects(prevViewport, cullRect))
                                        {
                                            t.setCulled(false);
                                        }
                                        else
                                        {
                                            t.setCulled(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Render a frame of the canvas if a ChartRenderer has been set
     */
    private void drawFrame()
    {
        // With no valid surface or no drawable the frame is skipped, and no lock is taken.
        if (surfaceHolder.getSurface().isValid() && mapDrawable != null)
        {
            canvas = surfaceHolder.lockCanvas();
            // Clears the whole surface, since the previous contents of a locked canvas are not
            // guaranteed.
            canvas.drawColor(backgroundColor);
            // Held for the fling step and the draw, so the touch thread cannot change the matrix
            // halfway through a frame.
            synchronized (mapMatrix)
            {
                float scale = MatrixUtils.getScale(mapMatrix);

                // Needed to animate the fling and freeze map transformation based on bounds
                if (scroller.computeScrollOffset())
                {
                    // Each frame adds the scroller's step since the last frame. The clamps then
                    // use the scale read above, which a pure translation leaves unchanged.
                    mapMatrix.postTranslate(scroller.getCurrX() - flingX, scroller.getCurrY() - flingY);
                    // Stores the position for the next frame's delta; with flingX at 100 and
                    // getCurrX returning 130, the map moves 30 pixels and 130 is stored.
                    flingX = scroller.getCurrX();
                    flingY = scroller.getCurrY();
                    updateMatrix();
                    // Clamps keep the fling inside bounds; each one that fires sets clamped.
                    clampLeft(scale);
                    clampTop(scale);
                    clampRight(scale);
                    clampBottom(scale);

                    // Culling follows the fling frame by frame, unlike drags.
                    prevViewport.set(viewport);

                    // Hitting a bound ends the fling at once; clamped is cleared so a later drag
                    // does not rebase on a stale flag.
                    if (clamped)
                    {
                        scroller.forceFinished(true);
                        clamped = false;

                    }
                }

                // setMatrix replaces the canvas transform, so the drawable draws in map
                // coordinates.
                canvas.setMatrix(mapMatrix);
                // The drawable also gets scale, rotation and minScale, which it can use to size
                // scaled elements to match the culling and hit factors.
                mapDrawable.draw(canvas, getContext(), scale, MatrixUtils.getRotationDegrees(mapMatrix), minScale);
            }
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Runs on the UI thread and always returns true, so the view keeps receiving the move and up
     * events of every gesture.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event)
    {

        // The mask strips the pointer index packed into the action so pointer up and down are
        // recognized for any finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                pointerUp = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointerUp = true;
                break;
        }

        synchronized (mapMatrix)
        {
            // Any touch while an animation runs cancels it if at least one gesture is enabled:
            // frameIndex jumps to frameCount so isFinished is true, and onAnimationCancel is
            // called on this thread instead of onAnimationEnd.
            if (animator != null && !animator.isFinished() && (panEnabled || scaleEnabled || rotateEnabled))
            {
                animator.frameIndex = animator.frameCount;
                if (animator.callback != null)
                    animator.callback.onAnimationCancel();
            }

            // The detector runs first so rotating and rotation reflect this event before the
            // matrix is updated.
            rotationDetector.onTouchEvent(event);
            handleTouch(event);
            // The rotation, negated, is applied around the midpoint of the first two pointers each
            // time an event arrives while rotating.
            if ((event.getPointerCount() >= 2) && rotating && rotateEnabled)
            {
                mapMatrix.postRotate(rotation * -1, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                updateMatrix();
            }
        }

        // Passing the event here after handleTouch means gestureDetector sees any location
        // handleTouch changed during a drag.
        if (event.getPointerCount() == 1 && !pointerUp && !rotating && !locked)
        {
            gestureDetector.onTouchEvent(event);
        }


        return true;
    }

    /**
     * Set listener for tap events on the view
     *
     * @param listener listener to receive tap events
     */
    public void setOnTapListener(TapListener listener)
    {
        // A null tapListener also suppresses the JMAP_VIEW_TAP_SHAPE and JMAP_VIEW_TAP_ICON posts,
        // though JMAP_VIEW_TAP is still sent.
        this.tapListener = listener;
    }

    /**
     * Set listener for double tap events on the view
     *
     * @param listener listener to receive double tap events
     */
    public void setOnDoubleTapListener(DoubleTapListener listener)
    {
        this.doubleTapListener = listener;
    }

    /**
     * Set a listener for long press events on the view
     *
     * @param listener listener to receive long press events
     */
    public void setOnLongPressListener(LongPressListener listener)
    {
        this.longPressListener = listener;
    }

    /**
     * Set listener for scale change events on the view
     *
     * @param listener listener to receive scale change events
     */
    public void setOnScaleListener(ScaleListener listener)
    {
        this.scaleListener = listener;
    }

    /**
     * Set listener for rotate events on the view
     *
     * @param listener listener to receive rotate events
     */
    public void setOnRotateListener(RotateListener listener)
    {
        this.rotateListener = listener;
    }

    /**
     * Sets a listener for pan events on the view
     *
     * @param listener listener to receive pan change events
     */
    public void setOnPanListener(PanListener listener)
    {
        this.panListener = listener;
    }

    /**
     * Listener to handle double/single tap, long press and fling touch gestures
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Constructed only in init.
         */
        private GestureListener()
        {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            if (panEnabled)
            {
                // The fling starts at the down position with limits of 0 and unitSize on both axes
                // and no overscroll. drawFrame turns the scroller position into matrix
                // translation. It starts under the matrix lock, so drawFrame never reads a
                // half-started fling.
                synchronized (mapMatrix)
                {
                    // The fling is seeded with the touch-down position; drawFrame applies only the
                    // change from it, so the starting value sets no absolute offset.
                    flingX = Math.round(e1.getX());
                    flingY = Math.round(e1.getY());
                    scroller.fling(flingX, flingY, Math.round(velocityX),
                            Math.round(velocityY), 0, (int) unitSize, 0, (int) unitSize, 0, 0);
                }
                // Records the fling's touch-down point in downPoint.
                downPoint.x = e1.getX();
                downPoint.y = e1.getY();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // The tap point is mapped through inverseMatrix and written back into the event, so
            // hitTest and the listeners receive map coordinates, not screen pixels.
            touchPoints[0] = e.getX();
            touchPoints[1] = e.getY();
            inverseMatrix.mapPoints(touchPoints);
            e.setLocation(touchPoints[0], touchPoints[1]);
            // Type 0 is a single tap, 1 a double tap and 2 a long press.
            dispatchTap(e, 0);

            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            touchPoints[0] = e.getX();
            touchPoints[1] = e.getY();
            inverseMatrix.mapPoints(touchPoints);
            // Double taps are mapped into map coordinates the same way before dispatch.
            e.setLocation(touchPoints[0], touchPoints[1]);

            dispatchTap(e, 1);
            return super.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            touchPoints[0] = e.getX();
            touchPoints[1] = e.getY();
            inverseMatrix.mapPoints(touchPoints);
            // Long presses are mapped into map coordinates the same way before dispatch.
            e.setLocation(touchPoints[0], touchPoints[1]);
            dispatchTap(e, 2);
            super.onLongPress(e);
        }

        /**
         * Does nothing until a drawable is set. For single taps it first posts JMAP_VIEW_TAP, then
         * hit-tests and, when tapListener is set, posts a shape or icon event before calling the
         * listener; double taps and long presses only hit-test and call their listener.
         */
        private void dispatchTap(MotionEvent e, int type)
        {
            if (mapDrawable != null)
            {
                if (type == 0)
                {
                    Attributes attributes = new Attributes();
                    attributes.put("mapId", String.valueOf(mapDrawable.getMapId()));
                    // Coordinates are in map units, formatted like "12.5, 40.0".
                    attributes.put("coordinates", String.valueOf(e.getX()) + ", " + String.valueOf(e.getY()));
                    EventBus.getDefault().post(new ElementInfo("JMAP_VIEW_TAP", attributes));
                }

                // Hit testing runs for every tap type even when no listener is set for it.
                Object target = hitTest(e);
                if (type == 0 && tapListener != null)
                {

                    if (target instanceof Shape)
                    {
                        Shape sh = (Shape) target;
                        // Only shapes with a waypoint-unit property post an event; other shapes
                        // still reach the listener.
                        if (sh.getProperty("waypoint-unit") != null)
                        {
                            String waypointIds = new Gson().toJson(sh.getProperty("waypoint-unit"));
                            Attributes attributes = new Attributes();
                            attributes.put("mapId", String.valueOf(mapDrawable.getMapId()));
                            attributes.put("shapeType", sh.getLabel());

                            if (sh.getLabel() != null)
                            {
                                attributes.put("shapeType", sh.getLabel());
                            }
                            if (waypointIds != null)
                            {
                                // Every square bracket is removed from the Gson output, so a JSON
                                // array [1,2] is sent as 1,2.
                                attributes.put("waypointIds", waypointIds.replaceAll("\\[", "").replaceAll("\\]", ""));
                            }
                            EventBus.getDefault().post(new ElementInfo("JMAP_VIEW_TAP_SHAPE", attributes));
                        }
                    }
                    else if (target instanceof Group)
                    {
                        Group g = (Group) target;
                        Attributes attributes = new Attributes();
                        attributes.put("mapId", String.valueOf(mapDrawable.getMapId()));
                        attributes.put("iconId", String.valueOf(g.getId()));
                        if (g.getLabel() != null)
                        {
                            attributes.put("iconType", g.getLabel());
                        }
                        // Unlike coordinates, the waypoint has no space after the comma, for
                        // example "10.0,20.0".
                        attributes.put("waypoint", g.getX() + "," + g.getY());
                        EventBus.getDefault().post(new ElementInfo("JMAP_VIEW_TAP_ICON", attributes));
                    }

                    // The listener runs after any EventBus post and gets null when nothing was
                    // hit.
                    tapListener.onTap(e, target);
                }
                else if (type == 1 && doubleTapListener != null)
                {
                    doubleTapListener.onDoubleTap2(e, target);
                }
                else if (type == 2 && longPressListener != null)
                {
                    longPressListener.onLongPress2(e, target);
                }

            }
        }
    }

    /**
     * Tests every layer, with no name filter.
     */
    private Object hitTest(MotionEvent e)
    {
        return hitTest(e, null);
    }

    /**
     * Determine if a tap event has occurred on an object of the current ChartRenderer
     *
     * @param e       touch event object
     * @param layers  optional parameter to filter layers, if null it will process all layers
     * @return object if a hit is found, otherwise null
     */
    private Object hitTest(MotionEvent e, ArrayList<String> layers)
    {
        // Coordinates are truncated toward zero, so 10.9 is tested as 10.
        int eventX = (int) e.getX();
        int eventY = (int) e.getY();
        Matrix m = new Matrix();
        // Locks the drawable, the same monitor updateState holds, so layers are not walked by both
        // threads at once.
        synchronized (mapDrawable)
        {
            float scale = MatrixUtils.getScale(mapMatrix);

            // determine the location tapped
            for (Layer layer : mapDrawable.getLayers())
            {
                // Only layers whose isLocked is true take part. Layers are tried in list order
                // and, within a layer, elements, views, markers, groups, images, texts and shapes
                // in that order; the first hit wins.
                if (layer.isLocked()) {

                    // Layer names are matched against the filter case-insensitively.
                    if (layers != null)
                    {
                        boolean includes = false;
                        for (String layerName : layers)
                        {
                            if (layerName.equalsIgnoreCase(layer.getName()))
                            {
                                includes = true;
                            }
                        }

                        if (!includes)
                        {
                            return null;
                        }
                    }

                    for (Element element : layer.getElements())
                    {
                        if (element.getFrame().contains(eventX, eventY))
                        {
                            return element;
                        }
                    }

                    // Views are tested by their layout rectangle.
                    for (View view : layer.getViews())
                    {
                        RectF rect = new RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                        if (rect.contains(eventX, eventY))
                        {
                            return view;
                        }
                    }

                    // A scaled marker's frame is scaled in place by 2 divided by the map scale,
                    // tested, then scaled back with the inverse of m on both paths; at scale 4 it
                    // is tested at half size.
                    for (PulseMarker marker : layer.getMarkers())
                    {
                        m.reset();
                        if (marker.isScaled())
                        {
                            m.postScale(2 / scale, 2 / scale, marker.getFrame().centerX(), marker.getFrame().centerY());
                        }
                        m.mapRect(marker.getFrame());
                        if (marker.getFrame().contains(eventX, eventY))
                        {
                            m.invert(m);
                            m.mapRect(marker.getFrame());
                            return marker;
                        }
                        else
                        {
                            m.invert(m);
                            m.mapRect(marker.getFrame());
                        }
                    }

                    for (Group group : layer.getGroups())
                    {
                        // Groups without shapes are never hit.
                        if (group.getShapes().size() > 0)
                        {
                            m.reset();
                            if (group.isScaled())
                            {
                                m.postScale(2 / scale, 2 / scale, group.getFrame().centerX(), group.getFrame().centerY());
                            }
                            m.mapRect(group.getFrame());
                            if (group.getFrame().contains(eventX, eventY))
                            {
                                m.invert(m);
                                m.mapRect(group.getFrame());
                                return group;
                            }
                            else
                            {
                                m.invert(m);
                                m.mapRect(group.getFrame());
                            }
                        }
                    }

                    // Scaled images are tested on a copy scaled by 0.5 divided by the map scale
                    // times the bitmap width; at scale 2 with a bitmap 40 wide that is a factor of
                    // 10. Unscaled images use their frame as is.
                    for (Image image : layer.getImages())
                    {
                        if (image.isScaled())
                        {
                            RectF imageRect = new RectF(image.getFrame());
                            m.reset();
                            m.postScale(.5f / scale * image.getBitmap().getWidth(), .5f / scale * image.getBitmap().getWidth(), image.getFrame().centerX(), image.getFrame().centerY());
                            m.mapRect(imageRect);
                            if (imageRect.contains(eventX, eventY))
                            {
                                return image;
                            }
                        }
                        else
                        {
                            if (image.getFrame().contains(eventX, eventY))
                            {
                                return image;
                            }
                        }
                    }

                    for (Text text : layer.getTexts())
                    {
                        // A scaled text that misses its scaled copy is still tested against its
                        // unscaled frame below.
                        if (text.isScaled())
                        {
                            RectF textRect = new RectF(text.getFrame());
                            m.reset();
                            m.postScale(2 / scale, 2 / scale, text.getX(), text.getY());
                            m.mapRect(textRect);
                            if (textRect.contains(eventX, eventY))
                            {
                                return text;
                            }
                        }
                        if (text.getFrame().contains(eventX, eventY))
                        {
                            return text;
                        }
                    }

                    for (Shape shape : layer.getShapes())
                    {

                        // Shapes with exactly two edges are tested by their frame, scaled by 2
                        // divided by the map scale around the shape position when the shape is
                        // scaled.
                        if (shape.getEdges() != null && shape.getEdges().size() == 2)
                        {
                            // Line segment
                            if (shape.isScaled())
                            {
                                RectF r = new RectF(shape.getFrame());
                                m.reset();
                                m.postScale(2 / scale, 2 / scale, shape.getX(), shape.getY());
                                m.mapRect(r);
                                if (r.contains(eventX, eventY))
                                {
                                    return shape;
                                }
                            }
                            else if (shape.getFrame().contains(eventX, eventY))
                            {
                                return shape;
                            }
                        }
                        else
                        {
                            // A fully transparent fill means only the outline can be hit: a square
                            // as wide as the stroke, centered on the touch, must contain one of
                            // the sampled outline points. A stroke 8 wide gives a square reaching
                            // 4 units each way; a zero stroke gives an empty square, which
                            // contains nothing.
                            if (shape.getPaint().getColor() == Color.TRANSPARENT)
                            {
                                // Unfilled shape: test sampled points along its outline
                                float halfWidth = shape.getPaint().getStrokeWidth() / 2;
                                RectF testRect = new RectF(eventX - halfWidth, eventY - halfWidth, eventX + halfWidth, eventY + halfWidth);

                                PointF[] points = samplePath(shape.getPath());

                                for (PointF p : points)
                                {
                                    if (testRect.contains(p.x, p.y))
                                    {
                                        return shape;
                                    }
                                }
                            }
                            else
                            {
                                // Filled shapes test the scaled frame when scaled, otherwise the
                                // exact region.
                                if (shape.isScaled())
                                {
                                    RectF r = new RectF(shape.getFrame());
                                    m.reset();
                                    m.postScale(2 / scale, 2 / scale, shape.getX(), shape.getY());
                                    m.mapRect(r);
                                    if (r.contains(eventX, eventY))
                                    {
                                        return shape;
                                    }
                                }
                                else if (shape.getRegion().contains(eventX, eventY))
                                {
                                    return shape;
                                }
                            }
                        }
                    }
                }
            }
            // Reached when no tested layer had a hit.
            return null;
        }
    }

    // Values required for rotation of map
    private float rotation = 0;

    /**
     * Private detection of rotation events on the view, this listener records the rotation of the gesture when
     * rotation is enabled
     */
    class RotationHandler implements RotationDetector.RotationListener
    {
        /**
         * Constructed only in init.
         */
        private RotationHandler()
        {
        }

        @Override
        public void onRotate(RotationDetector detector)
        {
            // The angle is recorded only while rotation is enabled; otherwise the last recorded
            // value stays.
            if (rotateEnabled)
            {
                rotation = detector.getRotation();
            }
        }

        @Override
        public void onRotationChanging(RotationDetector detector)
        {
            // Makes onTouchEvent apply rotation and hold back gestureDetector.
            rotating = true;
        }

        @Override
        public void onRotationEnd(RotationDetector detector)
        {
            // The gesture detector resumes with the next single-pointer event.
            rotating = false;
        }
    }

    /**
     * Enable/disable gesture event for the map view to prevent rotation from occurring.
     *
     * @param rotateEnabled whether or not rotation is permitted
     */
    public void setRotateEnabled(boolean rotateEnabled)
    {
        this.rotateEnabled = rotateEnabled;
    }

    /**
     * Enable/disable the map navigation to prevent panning of the view.
     * @param panEnabled whether it is possible to pan the map view
     */
    public void setPanEnabled(boolean panEnabled)
    {
        this.panEnabled = panEnabled;
    }

    /**
     * Enable/disable the map navigation to prevent scaling of the view.
     * @param scaleEnabled whether it is possible to scale the map view
     */
    public void setScaleEnabled(boolean scaleEnabled)
    {
        this.scaleEnabled = scaleEnabled;
    }

    /**
     * Start the render loop on its own thread; call it from the hosting Activity's onResume
     */
    public void start()
    {
        // running is set before the thread starts so the loop in run does not exit on its first
        // check.
        running = true;
        renderThread = new Thread(this);
        renderThread.start();
    }

    /**
     * End the render loop and wait for its thread; call it from the hosting Activity's onPause
     */
    public void stop()
    {
        running = false;
        try
        {
            // Requires start to have run first, otherwise renderThread is null and this throws; it
            // blocks until the current frame ends.
            renderThread.join();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag; stop then returns without waiting further for the
            // thread.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run()
    {
        // The loop does not sleep, so it runs as fast as updateState and drawFrame allow.
        while (running)
        {
            long beginTime = System.currentTimeMillis();

            updateState();
            drawFrame();

            long difference = System.currentTimeMillis() - beginTime;
            // Durations under 1 ms are skipped to avoid dividing by zero.
            if (difference >= 1)
                fps = 1000 / difference;
        }
    }

    /**
     * Clamp the view if the left boundary is reached
     *
     * @param scale current scale
     */
    private void clampLeft(float scale)
    {
        // When the viewport's left edge passes bounds.left, the matrix is moved by the overshoot
        // times the scale along the screen axis that map x lies closest to for the current
        // rotation band. At rotation 10, viewport.left -300, bounds.left -250 and scale 2, the map
        // moves -100 pixels in x, shifting the viewport 50 map units right to -250.
        if (!bounds.isEmpty() && viewport.left < bounds.left)
        {
            if (MatrixUtils.getRotationDegrees(mapMatrix) >= 0 && MatrixUtils.getRotationDegrees(mapMatrix) < 45f)
            {
                mapMatrix.postTranslate((viewport.left - bounds.left) * scale, 0f);
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= 45f && MatrixUtils.getRotationDegrees(mapMatrix) < 135f)
            {
                mapMatrix.postTranslate(0, (viewport.left - bounds.left) * scale);
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= 135f && MatrixUtils.getRotationDegrees(mapMatrix) <= 180f)
            {
                mapMatrix.postTranslate((viewport.left - bounds.left) * -(scale), 0f);
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= -180f && MatrixUtils.getRotationDegrees(mapMatrix) < -135f)
            {
                mapMatrix.postTranslate((viewport.left - bounds.left) * -(scale), 0f);
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= -135f && MatrixUtils.getRotationDegrees(mapMatrix) < -45f)
            {
                mapMatrix.postTranslate(0, (viewport.left - bounds.left) * -(scale));
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= -45f && MatrixUtils.getRotationDegrees(mapMatrix) < 0f)
            {
                mapMatrix.postTranslate((viewport.left - bounds.left) * scale, 0f);
            }

            updateMatrix();
            // clamped makes drawFrame stop a fling and makes the next drag move rebase.
            clamped = true;
        }
    }

    /**
     * Clamp the view if the top boundary is reached
     *
     * @param scale current scale
     */
    private void clampTop(float scale)
    {
        // Same as clampLeft for the top edge; at rotation 0, viewport.top -260, bounds.top -250
        // and scale 3, the map moves -30 pixels in y.
        if (!bounds.isEmpty() && viewport.top < bounds.top)
        {
            if (MatrixUtils.getRotationDegrees(mapMatrix) >= 0 && MatrixUtils.getRotationDegrees(mapMatrix) < 45f)
            {
                mapMatrix.postTranslate(0, (viewport.top - bounds.top) * scale);
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= 45f && MatrixUtils.getRotationDegrees(mapMatrix) < 135f)
            {
                mapMatrix.postTranslate(-(scale * (viewport.top - bounds.top)), 0f);
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= 135f && MatrixUtils.getRotationDegrees(mapMatrix) <= 180f)
            {
                mapMatrix.postTranslate(0, -(scale * (viewport.top - bounds.top)));
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= -180f && MatrixUtils.getRotationDegrees(mapMatrix) < -135f)
            {
                mapMatrix.postTranslate(0, -(scale * (viewport.top - bounds.top)));
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= -135f && MatrixUtils.getRotationDegrees(mapMatrix) < -45f)
            {
                mapMatrix.postTranslate((viewport.top - bounds.top) * scale, 0f);
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= -45f && MatrixUtils.getRotationDegrees(mapMatrix) < 0f)
            {
                mapMatrix.postTranslate(0, (viewport.top - bounds.top) * scale);
            }


            updateMatrix();
            clamped = true;
        }
    }

    /**
     * Clamp the view if the right boundary is reached
     *
     * @param scale current scale
     */
    private void clampRight(float scale)
    {
        // Same as clampLeft for the right edge; the overshoot is positive here, so at rotation 0
        // the map moves left by overshoot times scale, not right.
        if (!bounds.isEmpty() && viewport.right > bounds.right)
        {
            if (MatrixUtils.getRotationDegrees(mapMatrix) >= 0 && MatrixUtils.getRotationDegrees(mapMatrix) < 45f)
            {
                mapMatrix.postTranslate((viewport.right - bounds.right) * scale, 0);
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= 45f && MatrixUtils.getRotationDegrees(mapMatrix) < 135f)
            {
                mapMatrix.postTranslate(0, (viewport.right - bounds.right) * scale);
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= 135f && MatrixUtils.getRotationDegrees(mapMatrix) <= 180f)
            {
                mapMatrix.postTranslate(-(scale * (viewport.right - bounds.right)), 0);
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= -180f && MatrixUtils.getRotationDegrees(mapMatrix) < -135f)
            {
                mapMatrix.postTranslate(-(scale * (viewport.right - bounds.right)), 0);
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= -135f && MatrixUtils.getRotationDegrees(mapMatrix) < -45f)
            {
                mapMatrix.postTranslate(0, -(scale * (viewport.right - bounds.right)));
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= -45f && MatrixUtils.getRotationDegrees(mapMatrix) < 0f)
            {
                mapMatrix.postTranslate((viewport.right - bounds.right) * scale, 0);
            }


            updateMatrix();
            clamped = true;
        }
    }

    /**
     * Clamp the view if the bottom boundary is reached
     *
     * @param scale current scale
     */
    private void clampBottom(float scale)
    {
        // Same as clampTop for the bottom edge. The six rotation bands cover -180 through 180, so
        // a rotation outside that range would move nothing yet still set clamped.
        if (!bounds.isEmpty() && viewport.bottom > bounds.bottom)
        {
            if (MatrixUtils.getRotationDegrees(mapMatrix) >= 0 && MatrixUtils.getRotationDegrees(mapMatrix) < 45f)
            {
                mapMatrix.postTranslate(0, (viewport.bottom - bounds.bottom) * scale);
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= 45f && MatrixUtils.getRotationDegrees(mapMatrix) < 135f)
            {
                mapMatrix.postTranslate(-(scale * (viewport.bottom - bounds.bottom)), 0);
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= 135f && MatrixUtils.getRotationDegrees(mapMatrix) <= 180f)
            {
                mapMatrix.postTranslate(0, -(scale * (viewport.bottom - bounds.bottom)));
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= -180f && MatrixUtils.getRotationDegrees(mapMatrix) < -135f)
            {
                mapMatrix.postTranslate(0, -(scale * (viewport.bottom - bounds.bottom)));
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= -135f && MatrixUtils.getRotationDegrees(mapMatrix) < -45f)
            {
                mapMatrix.postTranslate((viewport.bottom - bounds.bottom) * scale, 0);
            }
            else if (MatrixUtils.getRotationDegrees(mapMatrix) >= -45f && MatrixUtils.getRotationDegrees(mapMatrix) < 0f)
            {
                mapMatrix.postTranslate(0, (viewport.bottom - bounds.bottom) * scale);
            }

            updateMatrix();
            clamped = true;
        }
    }


    /**
     * Handle any touch event based on current matrix and state flags in the current view object, this would process
     * all pan and scale events that would need to directly modify the current object.
     *
     * @param curr the current touch event being processed
     */
    private void handleTouch(MotionEvent curr)
    {
        // Only drag and pinch state is handled here; rotation is applied by onTouchEvent and taps
        // by gestureDetector.
        switch (curr.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                // The drag starts from the current matrix and finger position.
                savedMatrix.set(mapMatrix);
                downPoint.set(curr.getX(), curr.getY());
                prevViewport.set(viewport);
                touchMode = 1;
                break;
            // ACTION_UP falls through on purpose. Both kinds of lift reset touchMode and
            // clamped, but only the last finger lifting snapshots the viewport for culling.
            case MotionEvent.ACTION_UP:
                prevViewport.set(viewport);
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                clamped = false;

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only pointers 0 and 1 are measured. A span of 10 pixels or less leaves touchMode
                // unchanged, so a drag in progress continues and lastSpan is never a near-zero
                // divisor.
                lastSpan = spanDistance(curr);
                if (lastSpan > 10f)
                {
                    savedMatrix.set(mapMatrix);
                    midpoint(pivotPoint, curr);
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning rebuilds the matrix from savedMatrix plus the offset from downPoint,
                // then clamps.
                if (touchMode == 1)
                {
                    // Returning also skips postInvalidateOnAnimation below.
                    if (!panEnabled)
                        return;

                    // When the viewport overhangs both the left and right bounds, the coordinate
                    // that maps onto map x for the current rotation is zeroed in both downPoint
                    // and the event, so that axis contributes no movement. The changed event also
                    // reaches gestureDetector afterwards.
                    if (!bounds.isEmpty() && viewport.left < bounds.left && viewport.right > bounds.right)
                    {
                        savedMatrix.set(mapMatrix);

                        if (MatrixUtils.getRotationDegrees(mapMatrix) >= 0 && MatrixUtils.getRotationDegrees(mapMatrix) < 45f)
                        {
                            downPoint.set(0, downPoint.y);
                            curr.setLocation(0f, curr.getY());
                        }
                        else if (MatrixUtils.getRotationDegrees(mapMatrix) >= 45f && MatrixUtils.getRotationDegrees(mapMatrix) < 135f)
                        {
                            downPoint.set(downPoint.x, 0);
                            curr.setLocation(curr.getX(), 0f);
                        }
                        else if (MatrixUtils.getRotationDegrees(mapMatrix) >= 135f && MatrixUtils.getRotationDegrees(mapMatrix) <= 180f)
                        {
                            downPoint.set(0, downPoint.y);
                            curr.setLocation(0f, curr.getY());
                        }
                        else if (MatrixUtils.getRotationDegrees(mapMatrix) >= -180f && MatrixUtils.getRotationDegrees(mapMatrix) < -135f)
                        {
                            downPoint.set(0, downPoint.y);
                            curr.setLocation(0f, curr.getY());
                        }
                        else if (MatrixUtils.getRotationDegrees(mapMatrix) >= -135f && MatrixUtils.getRotationDegrees(mapMatrix) < -45f)
                        {
                            downPoint.set(downPoint.x, 0);
                            curr.setLocation(curr.getX(), 0f);
                        }
                        else if (MatrixUtils.getRotationDegrees(mapMatrix) >= -45f && MatrixUtils.getRotationDegrees(mapMatrix) < 0f)
                        {
                            downPoint.set(0, downPoint.y);
                            curr.setLocation(0f, curr.getY());
                        }
                    }

                    // A clamp during the previous move set clamped. The drag is rebased on the
                    // clamped matrix and this move is skipped, so the next offset is measured from
                    // the corrected position.
                    if (clamped)
                    {
                        savedMatrix.set(mapMatrix);
                        downPoint.set(curr.getX(), curr.getY());
                        clamped = false;
                        updateMatrix();
                        return;
                    }
                    else
                    {
                        // The drag restarts from the snapshot so the offset below is the total
                        // since touch down.
                        mapMatrix.set(savedMatrix);
                    }

                    // With touch down at (100, 200) and the finger now at (130, 180), the map
                    // moves (30, -20) from the snapshot.
                    mapMatrix.postTranslate(curr.getX() - downPoint.x, curr.getY() - downPoint.y);

                    updateMatrix();

                    // Clamp after the move. Each clamp that fires updates the matrix and sets
                    // clamped.
                    float scale = MatrixUtils.getScale(mapMatrix);
                    clampLeft(scale);
                    clampTop(scale);
                    clampRight(scale);
                    clampBottom(scale);
                }
                else if (touchMode == 2)
                {
                    // The pinch is recomputed from savedMatrix on each move, so the factor is
                    // always relative to where the pinch began.
                    float span = spanDistance(curr);
                    if (span > 10f)
                    {
                        mapMatrix.set(savedMatrix);
                        // With scaling disabled the matrix stays at the snapshot and viewport is
                        // not refreshed.
                        if (!scaleEnabled)
                            return;

                        // With lastSpan 200 and span 300 the factor is 1.5; from scale 1 with
                        // minScale 0.5 and maxScale 4 that gives 1.5. A span of 80 gives 0.4,
                        // below the minimum, so s is 0.5 and the scale lands exactly on minScale.
                        // A result exactly equal to minScale or maxScale matches no branch and
                        // leaves the snapshot scale.
                        float scale = span / lastSpan;
                        if (scale * MatrixUtils.getScale(mapMatrix) > minScale && (maxScale == -1 || scale * MatrixUtils.getScale(mapMatrix) < maxScale))
                        {
                            mapMatrix.postScale(scale, scale, pivotPoint.x, pivotPoint.y);
                        }
                        else if (scale * MatrixUtils.getScale(mapMatrix) < minScale)
                        {
                            float s = minScale / MatrixUtils.getScale(mapMatrix);
                            mapMatrix.postScale(s, s, pivotPoint.x, pivotPoint.y);
                        }
                        else if (maxScale != -1 && scale * MatrixUtils.getScale(mapMatrix) > maxScale)
                        {
                            float s = maxScale / MatrixUtils.getScale(mapMatrix);
                            mapMatrix.postScale(s, s, pivotPoint.x, pivotPoint.y);
                        }
                        // Pinching calls no clamps; bounds are applied again at the next drag move
                        // or fling frame.
                        updateMatrix();
                    }
                }
                // Reached for each ACTION_MOVE not returned from early, including when touchMode
                // is 0.
                postInvalidateOnAnimation();
                break;
        }
    }

    /**
     * Sample points of a path at given spacing
     *
     * @param path the path to sample
     * @return Array of points that lie along the path
     */
    private PointF[] samplePath(Path path)
    {
        // Get measure for path
        PathMeasure pathMeasure = new PathMeasure(path, false);
        // PathMeasure covers only the first contour of the path, so later contours are never
        // sampled.
        float pathLength = pathMeasure.getLength();

        // Initialize array for points
        PointF[] samples = new PointF[Math.round(pathLength / 4)];

        float distance = 0;
        // Points are spread evenly at about 4 units: a path 100 long gives 25 points at 0, 4, up
        // to 96. A path shorter than 2 rounds to 0 points, the loop never runs and the empty array
        // can never produce a hit.
        float increment = pathLength / Math.round(pathLength / 4);
        float[] coordinates = new float[2];
        int i = 0;
        // The count check stops float rounding in distance from writing past the array.
        while (distance < pathLength && i < (Math.round(pathLength / 4)))
        {
            pathMeasure.getPosTan(distance, coordinates, null);
            samples[i] = new PointF(coordinates[0], coordinates[1]);
            distance += increment;
            i++;
        }

        return samples;
    }

    /**
     * Measure distance between two points
     *
     * @param event MotionEvent containing x/y pairs
     * @return distance between x/y pairs in view
     */
    private float spanDistance(MotionEvent event)
    {
        // Reads pointers 0 and 1, so it needs at least two pointers; fingers at (0, 0) and (30,
        // 40) give 50.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Measure pivot point between two points
     *
     * @param point point midway point is stored
     * @param event motion event containing the x/y pairs
     */
    private void midpoint(PointF point, MotionEvent event)
    {
        // Fingers at (0, 0) and (30, 40) give the point (15, 20).
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Update the inverse matrix and viewport, this should be called every time mapMatrix is modified
     */
    public void updateMatrix()
    {
        // Inverts in place; if mapMatrix cannot be inverted, invert returns false and
        // inverseMatrix keeps the copy of mapMatrix.
        inverseMatrix.reset();
        inverseMatrix.set(mapMatrix);
        inverseMatrix.invert(inverseMatrix);
        // Before layout the width and height are 0 and viewport collapses to a point.
        viewport.set(0, 0, getWidth(), getHeight());
        inverseMatrix.mapRect(viewport);

    }

    /**
     * Centers View at default size
     */
    public void centerMap()
    {
        // Uses the same middle-half rectangle as the first load and keeps the current rotation,
        // but leaves minScale as it was.
        fitRect(new RectF(unitSize * .25f, unitSize * .25f, unitSize * .75f, unitSize * .75f));
    }

    /**
     * Set the transform of the view as defined in the provided Placement
     *
     * @param placement placement object defining transformation to perform
     */
    public void setMapTransform(Placement placement)
    {

        // Turns the map to the placement's rotation, moves its anchor to the view centre, and sets
        // the absolute scale to placement.getDistance().
        float targetRotation = placement.getAngle();
        float[] anchor = new float[]{placement.getAnchor().x, placement.getAnchor().y};

        Matrix m = new Matrix();

        if (targetRotation != 0)
        {
            // The angle works out to targetRotation, so the anchor is turned by the target angle
            // around the viewport center before its offset is measured.
            m.postRotate(MatrixUtils.getRotationDegrees(mapMatrix) + (targetRotation - MatrixUtils.getRotationDegrees(mapMatrix)), viewport.centerX(), viewport.centerY());
        }
        else
        {
            m.postRotate(MatrixUtils.getRotationDegrees(mapMatrix), viewport.centerX(), viewport.centerY());
        }
        m.mapPoints(anchor);
        // Rotates by the difference from the current angle around the screen center, so the result
        // lands on the target angle.
        mapMatrix.postRotate((targetRotation - MatrixUtils.getRotationDegrees(mapMatrix)), (getWidth() / 2), (getHeight() / 2));
        // The offset is in map units; multiplying by the scale turns it into screen pixels.
        mapMatrix.postTranslate((viewport.centerX() - anchor[0]) * MatrixUtils.getScale(mapMatrix),
                (viewport.centerY() - anchor[1]) * MatrixUtils.getScale(mapMatrix));


        // Makes the scale absolute: distance 3 at a current scale of 1.5 gives a factor of 2.
        // Neither minScale nor maxScale limits it.
        float scale = placement.getDistance() / MatrixUtils.getScale(mapMatrix);

        mapMatrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);
        updateMatrix();
        // Culling follows the new transform at once.
        prevViewport.set(viewport);


    }

    /**
     * The render thread applies the new animation from its next updateState; any animation already
     * running is replaced without a callback. duration is in milliseconds.
     */
    public void setMapTransform(Placement placement, int duration, AnimationCallback callback)
    {
        animator = new TransformAnimator(placement.getAnchor(), placement.getDistance(), placement.getAngle(), duration, callback);
    }

    /**
     * Keeps the current rotation: the matrix is reset to identity so viewport equals the screen
     * rectangle, setRectToRect fits newRect centered with one uniform scale, and the saved
     * rotation is then applied around the screen center. A failed fit, as for an empty newRect,
     * leaves fitBounds and prevViewport as they were.
     */
    public void fitRect(RectF newRect)
    {
        float matrixRotationDegrees = MatrixUtils.getRotationDegrees(mapMatrix);
        mapMatrix.reset();
        updateMatrix();
        boolean fitSuccess = mapMatrix.setRectToRect(newRect, viewport, Matrix.ScaleToFit.CENTER);
        mapMatrix.postRotate(matrixRotationDegrees, viewport.centerX(), viewport.centerY());
        if (fitSuccess)
        {
            fitBounds.set(newRect);
            updateMatrix();
            prevViewport.set(viewport);
        }

    }

    /**
     * Passing -1 removes the cap.
     */
    public void setMaxScale(float max)
    {
        maxScale = max;
    }


    /**
     * Splits a transform into per-frame steps that updateState applies one at a time on the render
     * thread. The frame count assumes 60 frames per second, but the loop in run is not paced, so
     * the real duration depends on how fast frames are drawn.
     */
    class TransformAnimator
    {
        private PointF pivot;
        private float scaleStep;
        private float rotateStep;
        private int frameCount;
        private int frameIndex;
        private ArrayList<Float> dxSteps;
        private ArrayList<Float> dySteps;
        private AnimationCallback callback;

        private TransformAnimator(PointF anchor, float targetScale, float targetRotation, int time, AnimationCallback cb)
        {
            callback = cb;
            frameIndex = 0;
            if (time > 0)
            {
                // A 500 ms duration gives 30 frames.
                frameCount = Math.round(60 * (time / 1000f));
            }
            else
            {
                frameCount = 2;
            }

            dxSteps = new ArrayList<>();
            dySteps = new ArrayList<>();

            prepare(anchor, targetScale, targetRotation);
        }

        private void prepare(PointF anchor, float targetScale, float targetRotation)
        {
            // Steps rotate and scale around the screen center as it was when the animation was
            // built.
            pivot = new PointF(MapView.this.getWidth() / 2, MapView.this.getHeight() / 2);

            if (targetScale > 0)
            {
                // A linear step: from scale 1 to 2 over 30 frames adds 1/30 per frame. A target of
                // 0 or less keeps the scale.
                scaleStep = (targetScale - MatrixUtils.getScale(mapMatrix)) / frameCount;
            }
            else
            {
                scaleStep = 0;
            }

            Matrix matrix = new Matrix();
            if (targetRotation != MatrixUtils.getRotationDegrees(mapMatrix) && anchor != null)
            {
                float[] point = new float[2];

                // The target is limited to the range -360 to 360.
                if (targetRotation > 360)
                {
                    targetRotation = 360;
                }
                else if (targetRotation < -360)
                {
                    targetRotation = -360;
                }

                // Rotating from 0 to 90 over 30 frames turns 3 degrees per frame.
                rotateStep = (targetRotation - MatrixUtils.getRotationDegrees(mapMatrix)) / frameCount;

                // For each frame the anchor is rotated to the angle it will have at the end of
                // that frame, and that frame's translation is the anchor's offset from the
                // viewport center divided by frameCount.
                for (int i = 0; i < frameCount; i++)
                {
                    point[0] = anchor.x;
                    point[1] = anchor.y;

                    matrix.reset();

                    matrix.postRotate(
                            MatrixUtils.getRotationDegrees(mapMatrix) + (rotateStep * (i + 1)),
                            viewport.centerX(),
                            viewport.centerY()
                    );

                    matrix.mapPoints(point);

                    dxSteps.add((viewport.centerX() - point[0]) / frameCount);
                    dySteps.add((viewport.centerY() - point[1]) / frameCount);
                }
            }
            else if (anchor != null)
            {
                float[] point = new float[2];
                point[0] = anchor.x;
                point[1] = anchor.y;
                rotateStep = 0;

                // Without a rotation change the single offset is stored once, and step reuses it
                // on every frame so the full offset is covered after frameCount frames.
                matrix.postRotate(MatrixUtils.getRotationDegrees(mapMatrix), viewport.centerX(), viewport.centerY());

                matrix.mapPoints(point);

                dxSteps.add((viewport.centerX() - point[0]) / frameCount);
                dySteps.add((viewport.centerY() - point[1]) / frameCount);
            }
            else
            {
                if (targetRotation > 360)
                {
                    targetRotation = 360;
                }
                else if (targetRotation < -360)
                {
                    targetRotation = -360;
                }
                // Without an anchor only rotation is animated; the step lists stay empty and no
                // translation is applied.
                rotateStep = (targetRotation - MatrixUtils.getRotationDegrees(mapMatrix)) / frameCount;
            }
        }

        private void step()
        {
            // The ratio that moves the scale by one step: at scale 1.5 with a step of 0.1 it is
            // about 1.0667, giving 1.6.
            float scale = (MatrixUtils.getScale(mapMatrix) + scaleStep) / MatrixUtils.getScale(mapMatrix);

            if (rotateStep != 0)
            {
                mapMatrix.postRotate(rotateStep, pivot.x, pivot.y);
            }

            // Translations are given in map units and multiplied by the current scale to get
            // pixels; a single-entry list is reused every frame, while a longer list supplies one
            // entry per frame.
            if (dxSteps.size() == 1 && dySteps.size() == 1)
            {
                mapMatrix.postTranslate(
                        dxSteps.get(0) * MatrixUtils.getScale(mapMatrix),
                        dySteps.get(0) * MatrixUtils.getScale(mapMatrix)
                );
            }
            else if (frameIndex < dxSteps.size())
            {
                mapMatrix.postTranslate(
                        dxSteps.get(frameIndex) * MatrixUtils.getScale(mapMatrix),
                        dySteps.get(frameIndex) * MatrixUtils.getScale(mapMatrix)
                );
            }

            // An exact ratio of 1 means no scale step, so postScale is skipped.
            if (scale != 1)
            {
                mapMatrix.postScale(scale, scale, pivot.x, pivot.y);
            }

            MapView.this.updateMatrix();
            // Culling follows each animation frame.
            prevViewport.set(viewport);


            frameIndex++;
            // onAnimationEnd runs on the render thread after the last step.
            if (isFinished() && callback != null)
                callback.onAnimationEnd();

        }

        private boolean isFinished()
        {
            // Cancelling in onTouchEvent sets frameIndex to frameCount, which makes this true.
            return frameIndex >= frameCount;
        }

    }

    /**
     * Callbacks come from two threads: onAnimationEnd from the render thread after the last step,
     * onAnimationCancel from the UI thread when a touch interrupts.
     */
    public interface AnimationCallback
    {
        void onAnimationEnd();

        void onAnimationCancel();
    }

    /**
     * Listener for tap events on the view
     */
    public interface TapListener
    {

        /**
         * Called when the user taps on the screen once
         *
         * @param motionEvent the MotionEvent that triggered the tap
         * @param dataObject  the object that was tapped
         */
        void onTap(MotionEvent motionEvent, Object dataObject);
    }

    /**
     * Listener for a double tap events on the view
     */
    public interface DoubleTapListener
    {

        /**
         * Called when the user double taps the screen
         *
         * @param motionEvent the MotionEvent that triggered the double tap
         * @param dataObject  the object that was tapped
         */
        void onDoubleTap2(MotionEvent motionEvent, Object dataObject);
    }

    /**
     * Listener for a long press events on the view
     */
    public interface LongPressListener
    {

        /**
         * Called when the user long presses the screen
         *
         * @param motionEvent the MotionEvent that triggered the long press
         * @param dataObject  the object that was tapped
         */
        void onLongPress2(MotionEvent motionEvent, Object dataObject);
    }

    /**
     * Listener for rotation events on the view
     */
    public interface RotateListener
    {

        /**
         * Called when the rotation changes on the view
         *
         * @param rotation the angle of rotation in degrees
         */
        void onRotate(float rotation);
    }

    /**
     * Listener for scale events on the view
     */
    public interface ScaleListener
    {

        /**
         * Called when the scale changes on the view
         *
         * @param scale new view scale
         */
        void onScale(float scale);
    }

    /**
     * Listener for pan events on the view
     */
    public interface PanListener
    {

        /**
         * Called when the pan center of the view changes
         *
         * @param center position the view was panned to
         */
        void onPan(PointF center);
    }
}
