package com.garnovex.sketchbook;

import java.lang.reflect.Field;

/**
 * DrawingLab keeps the first context it gets, and Robolectric keeps statics between tests: each
 * test drops it so the app makes a new one on its own context.
 */
final class Labs {
    static void reset() throws Exception {
        Field lab = DrawingLab.class.getDeclaredField("sDrawingLab");
        lab.setAccessible(true);
        lab.set(null, null);
    }
}
