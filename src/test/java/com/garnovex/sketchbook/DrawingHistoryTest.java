/*
 * Checks DrawingHistory's undo and redo lists directly. Private fields are read by reflection: the
 * static mMaxSize memory budget and the two lists. Mocked entries report a chosen share of that
 * budget as their bitmap's allocation size, so eviction can be tested without real pixels. One
 * test also checks the order in which the availability callbacks fire.
 */
package com.garnovex.sketchbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawingHistoryTest {

    private final DrawingHistory history = new DrawingHistory();

    /**
     * The field is static, so get takes null, and its long value is the byte budget the history
     * keeps to.
     */
    private static long budget() throws Exception {
        Field max = DrawingHistory.class.getDeclaredField("mMaxSize");
        max.setAccessible(true);
        return (long) max.get(null);
    }

    @SuppressWarnings("unchecked")
    private List<DrawingBitmap> list(String name) throws Exception {
        Field list = DrawingHistory.class.getDeclaredField(name);
        list.setAccessible(true);
        return (List<DrawingBitmap>) list.get(history);
    }

    /** An entry that counts as the given share of the memory budget. */
    private static DrawingBitmap entry(double shareOfBudget) throws Exception {
        // Only getAllocationByteCount is stubbed; any other call on the mocks returns defaults.
        Bitmap bitmap = mock(Bitmap.class);
        // The share is cut to an int, so 0.4 of the budget is floor(0.4 × budget) bytes.
        when(bitmap.getAllocationByteCount()).thenReturn((int) (budget() * shareOfBudget));
        DrawingBitmap entry = mock(DrawingBitmap.class);
        when(entry.getBitmap()).thenReturn(bitmap);
        return entry;
    }

    @Test
    public void theBudgetEvictsTheOldestEntry() throws Exception {
        // Two entries of 0.4 fit, together 0.8 of the budget. The third would bring it to 1.2, so
        // the oldest goes and second and third stay in order.
        DrawingBitmap first = entry(0.4), second = entry(0.4), third = entry(0.4);
        history.addDrawing(first);
        history.addDrawing(second);
        history.addDrawing(third);

        List<DrawingBitmap> undo = list("mUndoList");
        assertEquals(2, undo.size());
        assertSame(second, undo.get(0));
        assertSame(third, undo.get(1));
    }

    @Test
    public void anEntryOverTheWholeBudgetClearsAllHistory() throws Exception {
        history.addDrawing(entry(0.3));
        // A single entry of 1.01 of the budget cannot fit even alone, so nothing is kept.
        history.addDrawing(entry(1.01));

        assertTrue(list("mUndoList").isEmpty());
        assertTrue(list("mRedoList").isEmpty());
    }

    @Test
    public void theCallbacksFireWhenALeftListEmptiesOrFills() {
        // A real 10 by 10 bitmap, so DrawingBitmap can copy actual regions from it.
        Bitmap canvas = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        history.setBitmap(canvas);
        DrawingHistory.Callbacks callbacks = mock(DrawingHistory.Callbacks.class);
        history.setCallbacks(callbacks);

        // Two adds, two undos back to empty, one redo, then a fresh add that ends redo. The
        // verified sequence shows each list's callback firing as that list becomes empty or
        // non-empty, ending with the add that leaves nothing to redo.
        history.addDrawing(new DrawingBitmap(canvas, 0, 0, 5, 5));
        history.addDrawing(new DrawingBitmap(canvas, 5, 5, 10, 10));
        history.getPreviousDrawing();
        history.getPreviousDrawing();
        history.getFollowingDrawing();
        history.addDrawing(new DrawingBitmap(canvas, 0, 0, 5, 5));

        InOrder order = inOrder(callbacks);
        order.verify(callbacks).onUndoDrawingAvailable(true);
        order.verify(callbacks).onRedoDrawingAvailable(true);
        order.verify(callbacks).onUndoDrawingAvailable(false);
        order.verify(callbacks).onRedoDrawingAvailable(true);
        order.verify(callbacks).onUndoDrawingAvailable(true);
        order.verify(callbacks).onRedoDrawingAvailable(false);
        order.verifyNoMoreInteractions();
    }
}
