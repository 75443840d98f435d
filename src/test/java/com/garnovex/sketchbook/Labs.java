/*
 * Resets the DrawingLab singleton between tests by reflection: it closes the database of the lab's
 * DAO, then sets the static field to null.
 */
package com.garnovex.sketchbook;

import com.garnovex.sketchbook.database.DrawingDao;

import java.lang.reflect.Field;

/**
 * DrawingLab keeps the first context it gets, and Robolectric keeps statics between tests: each
 * test closes and drops it, so the app makes a new one on its own context.
 */
final class Labs {
    static void reset() throws Exception {
        Field lab = DrawingLab.class.getDeclaredField("sDrawingLab");
        lab.setAccessible(true);
        // With no lab yet there is no database to close, and the field is just set to null again.
        if (lab.get(null) != null) {
            Field dao = DrawingLab.class.getDeclaredField("mDrawingDao");
            dao.setAccessible(true);
            ((DrawingDao) dao.get(lab.get(null))).getDatabase().close();
        }
        lab.set(null, null);
    }
}
