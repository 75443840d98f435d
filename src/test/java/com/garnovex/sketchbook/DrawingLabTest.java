/*
 * Tests DrawingLab against a real database on Robolectric. Drawings are saved through
 * GalleryTest.save, and a fresh lab is made with reopened to play a restart. The tests check how
 * the cached list loads, that rows whose file is missing are left out, how insert-or-replace
 * reorders and flags entries, and that deletes reach both the cache and the rows.
 */
package com.garnovex.sketchbook;

import static com.garnovex.sketchbook.GalleryTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.garnovex.sketchbook.database.DaoMaster;
import com.garnovex.sketchbook.database.Drawing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawingLabTest {

    @Before
    public void setUp() throws Exception {
        // Every initialize in these tests follows Labs.reset, here and in reopened, so each lab
        // starts from the database alone.
        Labs.reset();
        DrawingLab.initialize(RuntimeEnvironment.getApplication());
    }

    /** A second lab on the same database, as the next start of the app makes. */
    private static DrawingLab reopened() throws Exception {
        Labs.reset();
        DrawingLab.initialize(RuntimeEnvironment.getApplication());
        return DrawingLab.get();
    }

    @Test
    public void theCacheLoadsOnceAndLeavesOutRowsWhoseFileIsGone() throws Exception {
        save("a", 1, Color.RED);
        // The row stays, but its file is deleted, so the lab must skip it when loading.
        save("b", 2, Color.RED).getDrawingFile().delete();
        save("c", 3, Color.RED).getDrawingFile().delete();
        save("d", 4, Color.RED);

        // The kept rows come back in save order, a before d.
        List<Drawing> drawings = reopened().getDrawings();
        assertEquals(2, drawings.size());
        assertEquals("a", drawings.get(0).getId());
        assertEquals("d", drawings.get(1).getId());

        // A row written past the lab after the first load is not seen until the next start.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "drawings.db", null);
        // Inserted through a separate DaoMaster on drawings.db, so the lab's already loaded cache
        // never hears of it.
        new DaoMaster(helper.getWritableDatabase()).newSession().getDrawingDao().insert(new Drawing("e"));
        helper.close();
        assertEquals(2, DrawingLab.get().getDrawings().size());
        // Clearing the list getDrawings returned leaves the lab's cache at 2, so callers get a
        // list they can change freely.
        drawings.clear();
        assertEquals(2, DrawingLab.get().getDrawings().size());
    }

    @Test
    public void insertOrReplaceMovesAnEqualEntryToTheEndAndFlagsItReplaced() throws Exception {
        save("a", 1, Color.RED);
        save("b", 2, Color.RED);
        DrawingLab lab = reopened();
        // Loads the cache first, so the replace below acts on cached entries as well as on rows.
        lab.getDrawings();

        Drawing changed = new Drawing("Drawing", "a", new Date(5), Color.BLUE, null);
        lab.insertOrReplaceDrawing(changed);
        List<Drawing> drawings = lab.getDrawings();
        assertEquals(2, drawings.size());
        assertEquals("b", drawings.get(0).getId());
        // The drawing with id a has left the front and now stands last, as the new object.
        assertEquals(changed, drawings.get(1));
        assertTrue(changed.isReplaced());

        Drawing added = new Drawing("Drawing", "c", new Date(6), Color.BLUE, null);
        lab.insertOrReplaceDrawing(added);
        assertFalse(added.isReplaced());
        // A fresh lab reads blue, so the replacement reached the row and not just the cache.
        assertEquals(Color.BLUE, (int) reopened().getDrawingById("a").getBackgroundColor());
    }

    @Test
    public void deleteDrawingRemovesTheRowAndTheCacheEntry() throws Exception {
        save("a", 1, Color.RED);
        Drawing b = save("b", 2, Color.RED);
        DrawingLab lab = reopened();
        // Loads the cache, so this delete has a cached entry to remove as well.
        lab.getDrawings();

        lab.deleteDrawing(b);
        assertEquals(1, lab.getDrawings().size());
        assertEquals(1, reopened().getDrawings().size());

        // Before the cache is loaded, only the row goes.
        reopened().deleteDrawing(new Drawing("a"));
        // The row for a is gone too, although that lab never loaded its cache.
        assertEquals(0, reopened().getDrawings().size());
    }
}
