/*
 * Checks what MapView reports for a tap, a double tap and a long press: the target passed to each
 * listener, the event's coordinates, and the ElementInfo events posted to the default EventBus.
 * Events are turned into Gson trees and compared with expected JSON, so field order and formatting
 * do not matter. listen sets the map without starting the loop, so hit-testing works on the map
 * data with no frame drawn. Each tap is followed by a wait past the double-tap timeout, so the
 * single-tap path fires.
 */
package com.zentario.jmapandroidsdk.rendering_engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static unnamed.Maps.pointer;

import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import unnamed.ElementInfo;
import unnamed.Group;
import unnamed.Layer;
import unnamed.Maps;
import unnamed.PulseMarker;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTapTest {

    private final MapHost host = new MapHost();
    private final MapView view = host.view;
    private final List<JsonElement> events = new ArrayList<>();
    private final List<Object> hits = new ArrayList<>();
    private final List<String> coordinates = new ArrayList<>();

    @Subscribe
    public void onElementInfo(ElementInfo info) {
        // Turning each event into a JSON tree lets it be compared by structure with the expected
        // values.
        events.add(new Gson().toJsonTree(info));
    }

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
        view.setCurrentMapDrawable(host.renderer);
        view.setOnTapListener((e, target) -> {
            hits.add(target);
            coordinates.add(e.getX() + "," + e.getY());
        });
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    private static JsonElement json(String tag, String values) {
        // The tag and values are spliced in as they are, and the lenient parser accepts the single
        // quotes. For example, json("T", "'a':'1'") gives
        // {'tag':'T','attributes':{'values':{'a':'1'}}}.
        return JsonParser.parseString("{'tag':'" + tag + "','attributes':{'values':{" + values + "}}}");
    }

    private float[] centre() {
        return host.toScreen(500, 500);
    }

    private void tapAndWait(float[] at) {
        host.tap(at[0], at[1]);
        // A single tap is only confirmed once the double-tap timeout has passed with no second
        // tap.
        host.idle(ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    @Test
    public void tapReportsTheUnitUnderTheFinger() {
        host.unit.setProperty("waypoint-unit", 5, 9);
        host.unit.setLabel("store");
        tapAndWait(centre());

        assertEquals(List.of(host.unit), hits);
        assertEquals(List.of("500.0,500.0"), coordinates);
        // A tap on a hit shape posts two events: first the plain tap with its coordinates, then
        // the shape event. The shape event takes shapeType from the label, waypointIds from the
        // waypoint-unit values joined by a comma, and mapId from the renderer's constructor
        // argument.
        assertEquals(List.of(
                json("JMAP_VIEW_TAP", "'coordinates':'500.0, 500.0','mapId':'42'"),
                json("JMAP_VIEW_TAP_SHAPE", "'shapeType':'store','waypointIds':'5,9','mapId':'42'")),
                events);
    }

    @Test
    public void tapReportsAnIcon() {
        // The group's frame covers its one 20-unit square, and its id and x, y are what the icon
        // event reports.
        Group icon = new Group();
        icon.getShapes().add(Maps.rect(290, 290, 310, 310, Color.BLUE));
        icon.setFrame(new RectF(290, 290, 310, 310));
        icon.setId(3);
        icon.setX(300);
        icon.setY(300);
        Layer icons = Maps.layer(host.renderer, "Icons", 2);
        icons.addGroup(icon);
        icons.setLocked(true);

        tapAndWait(host.toScreen(300, 300));

        assertEquals(List.of(icon), hits);
        // Index 1 skips the plain tap event, and the icon's waypoint is the group's x and y.
        assertEquals(json("JMAP_VIEW_TAP_ICON", "'waypoint':'300.0,300.0','iconId':'3','mapId':'42'"),
                events.get(1));
    }

    @Test
    public void tapAfterAPinchMapsThroughTheNewZoom() {
        // With rotation off, the fingers moving from 100 apart to 200 apart give a pure doubling
        // of the zoom.
        view.setRotateEnabled(false);
        host.touch(MotionEvent.ACTION_DOWN, 110, 200);
        host.touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 110, 200, 210, 200);
        host.touch(MotionEvent.ACTION_MOVE, 60, 200, 260, 200);
        host.touch(pointer(MotionEvent.ACTION_POINTER_UP, 1), 60, 200, 260, 200);
        host.touch(MotionEvent.ACTION_UP, 60, 200);
        // Inside the unit at twice the zoom; at the old zoom this screen point falls outside it.
        tapAndWait(host.toScreen(540, 540));

        assertEquals(List.of(host.unit), hits);
    }

    @Test
    public void aMarkerIsHitBeforeItsFirstFrame() {
        // No render loop runs here, so the marker is never drawn.
        PulseMarker marker = new PulseMarker(300, 300, "#FF0000", "#00FF00", "#0000FF", 20, 5, 1f, 0.5f);
        // The marker sits on the locked Units layer at 300, 300, away from the unit, so each tap
        // hits one thing.
        host.units.getMarkers().add(marker);
        tapAndWait(centre());
        tapAndWait(host.toScreen(300, 300));

        // Hits are recorded in tap order: the unit first, then the marker.
        assertEquals(List.of(host.unit, marker), hits);
    }

    @Test
    public void unlockedLayersAreNotHit() {
        // With the only hit layer unlocked, the tap reports a null target and posts just the plain
        // tap event.
        host.units.setLocked(false);
        tapAndWait(centre());

        assertEquals(1, hits.size());
        assertNull(hits.get(0));
        assertEquals(1, events.size());
    }

    @Test
    public void doubleTapAndLongPressReachTheirListeners() {
        List<Object> doubles = new ArrayList<>();
        List<Object> presses = new ArrayList<>();
        view.setOnDoubleTapListener((e, target) -> doubles.add(target));
        view.setOnLongPressListener((e, target) -> presses.add(target));
        float[] at = centre();

        // The second tap comes 60 ms after the first, inside the double-tap timeout, so the
        // double-tap listener fires and the single-tap listener never does.
        host.tap(at[0], at[1]);
        host.idle(50);
        host.tap(at[0], at[1]);
        host.idle(ViewConfiguration.getDoubleTapTimeout() + 50);
        assertEquals(List.of(host.unit), doubles);
        assertEquals(0, hits.size());

        host.touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        // Holding past the long-press timeout before lifting fires the long-press listener once,
        // with the unit as its target.
        host.idle(ViewConfiguration.getLongPressTimeout() + 50);
        host.touch(MotionEvent.ACTION_UP, at[0], at[1]);
        assertEquals(1, presses.size());
        assertSame(host.unit, presses.get(0));
    }
}
