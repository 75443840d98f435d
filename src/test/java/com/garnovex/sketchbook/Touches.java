/*
 * Builds MotionEvents by hand and dispatches them to a view, so tests can tap and drag without a
 * screen. touch sends one event holding every pointer given, each a finger whose id is its index.
 * drag strings a down, four moves and an up together.
 */
package com.garnovex.sketchbook;

import android.view.MotionEvent;
import android.view.View;

/**
 * Sends touches to a view as the system would.
 */
final class Touches {

    /** One event; each pair of floats is a pointer's x and y. */
    static void touch(View view, int action, float... xy) {
        // An odd count of floats drops the last one.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down and event time are both 0; x and y precision are 1, and meta state, buttons,
        // device, edge flags, source and flags are all 0.
        MotionEvent event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled right after dispatch, so no view may keep it.
        event.recycle();
    }

    /** A one-finger drag from the first point to the second, in steps. */
    static void drag(View view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        // The moves land on quarter steps; from (0,0) to (100,40) they are (25,10), (50,20),
        // (75,30) and (100,40). The last one equals the up point.
        for (int i = 1; i <= 4; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        }
        touch(view, MotionEvent.ACTION_UP, x2, y2);
    }
}
