/*
 * Builds a small demo map of rectangles and one text label, shows it in a MapView and prints what
 * taps and element-info events report. onCreate creates the view, installs a tap listener and
 * registers with the default EventBus, whose ElementInfo posts reach onElementInfo. onResume
 * starts the view and onPause stops it, so the view only runs while the activity is in the
 * foreground. buildMap assembles three layers in rising z order, using room to fill every geometry
 * field of a Shape from one rectangle.
 */
package com.zentario.jmapandroidsdk.example;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;

import com.google.gson.Gson;
import com.zentario.jmapandroidsdk.rendering_engine.MapView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChartRenderer;
import unnamed.ElementInfo;
import unnamed.Layer;
import unnamed.Shape;
import unnamed.Text;
import unnamed.TintPaint;

/**
 * Shows a small map in a MapView and prints what a tap reports.
 */
public class MapActivity extends Activity {
    MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = new MapView(this);
        setContentView(mapView);
        mapView.setOnTapListener((event, target) -> System.out.println("tapped " + target));
        // Registering holds this activity in the bus until onDestroy unregisters it, so the two
        // calls must stay paired.
        EventBus.getDefault().register(this);
        // The first map is fitted to the view, so it is set once the view is laid out.
        mapView.post(() -> mapView.setCurrentMapDrawable(buildMap()));
    }

    @Subscribe
    public void onElementInfo(ElementInfo info) {
        // Each ElementInfo is printed as its JSON form, the same form the tap tests compare
        // against.
        System.out.println(new Gson().toJson(info));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.start();
    }

    @Override
    protected void onPause() {
        mapView.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private static ChartRenderer buildMap() {
        // The tap tests show this constructor argument coming back as mapId in the tap events.
        ChartRenderer map = new ChartRenderer(1);

        Layer background = new Layer("Background", 0);
        background.addShape(room(0, 0, 1000, 1000, Color.rgb(235, 235, 225)));
        map.getLayers().add(background);

        Layer units = new Layer("Units", 1);
        // The tap tests show that only locked layers are hit-tested, so taps land on these units,
        // while a tap on the unlocked background reports a null target.
        units.setLocked(true);
        units.addShape(room(300, 300, 480, 480, Color.rgb(160, 200, 240)));
        units.addShape(room(520, 300, 700, 480, Color.rgb(200, 230, 170)));
        Shape store = room(400, 520, 600, 700, Color.rgb(250, 200, 140));
        store.setLabel("store");
        // The tap test shows these values reported as waypointIds "5,9", with the label reported
        // as shapeType.
        store.setProperty("waypoint-unit", 5, 9);
        store.getPaint().setStrokeWidth(6);
        // With a stroke width set, the renderer test expects the border to be drawn in the tint
        // colour rather than the fill colour.
        store.getPaint().setTint(Color.rgb(200, 80, 20));
        units.addShape(store);
        map.getLayers().add(units);

        Layer labels = new Layer("Labels", 2);
        Text name = new Text();
        name.setText("Store");
        // The point 500, 615 lies inside the store's rectangle, which runs from 400 to 600 across
        // and 520 to 700 down.
        name.setX(500);
        name.setY(615);
        labels.addText(name);
        map.getLayers().add(labels);
        return map;
    }

    /**
     * For room(300, 300, 480, 480) this gives x 300, y 300, width2 180 and height2 180, with
     * corners listed clockwise from the top-left. The Region casts its corners to int, so
     * fractional corners are truncated. Shapes are marked selected because the renderer test shows
     * an unselected shape is not drawn.
     */
    private static Shape room(float l, float t, float r, float b, int color) {
        Shape s = new Shape();
        TintPaint paint = new TintPaint();
        paint.setColor(color);
        Path path = new Path();
        path.addRect(l, t, r, b, Path.Direction.CW);
        s.setPaint(paint);
        s.setPath(path);
        s.setRegion(new Region((int) l, (int) t, (int) r, (int) b));
        // List.of is immutable, so it is wrapped in an ArrayList to give the shape a list it can
        // change.
        s.setPoints(new ArrayList<>(List.of(new PointF(l, t), new PointF(r, t), new PointF(r, b), new PointF(l, b))));
        s.setFrame(new RectF(l, t, r, b));
        s.setX(l);
        s.setY(t);
        s.setWidth2(r - l);
        s.setHeight2(b - t);
        s.setSelected(true);
        return s;
    }
}
