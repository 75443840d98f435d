/*
 * Checks the boxes that DrawingBitmap and BrushPath report. A DrawingBitmap holds a bitmap whose
 * size matches its box, with the box cut to its source. BrushPath.getDrawing yields such a crop
 * around the stroke drawn since the last reset, widened by the brush's padding.
 */
package com.garnovex.sketchbook;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StrokeBoundsTest {

    private final Bitmap source = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);

    /**
     * The last two checks tie the reported edges to the bitmap's real size, so a crop whose box
     * and pixels disagree fails.
     */
    private static void assertBounds(DrawingBitmap crop, int left, int top, int right, int bottom) {
        assertEquals(left, crop.getLeft());
        assertEquals(top, crop.getTop());
        assertEquals(right, crop.getRight());
        assertEquals(bottom, crop.getBottom());
        assertEquals(right - left, crop.getBitmap().getWidth());
        assertEquals(bottom - top, crop.getBitmap().getHeight());
    }

    @Test
    public void aCropIsClampedToItsSource() {
        // This marks the crop's top-left source pixel, so red at (0,0) of the crop proves the copy
        // starts at (10,20) and not at the origin.
        source.setPixel(10, 20, Color.RED);
        DrawingBitmap inside = new DrawingBitmap(source, 10, 20, 30, 50);
        assertBounds(inside, 10, 20, 30, 50);
        assertEquals(Color.RED, inside.getBitmap().getPixel(0, 0));

        // A box that spills past every edge, (-10,-5) to (120,90), is cut to the 100 by 80 source.
        assertBounds(new DrawingBitmap(source, -10, -5, 120, 90), 0, 0, 100, 80);
        assertBounds(new DrawingBitmap(inside, source), 10, 20, 30, 50);
    }

    @Test
    public void aStrokesBoxIsPaddedByTheStrokeWidthOrAWholeStamp() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        BrushPath brush = new BrushPath(RuntimeEnvironment.getApplication().getResources());
        brush.setBrushType(BrushPath.BrushType.Pencil);
        Bitmap target = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);

        // Pencil at 25% of 2..20 dp is 6.5 px wide at mdpi.
        brush.moveTo(canvas, 50, 60);
        brush.lineTo(canvas, 30, 90);
        brush.lineTo(canvas, 70, 40);
        // The stroke spans x 30..70 and y 40..90, and the width is 2 + 0.25 × 18 = 6.5. The edges
        // come out rounded down: 30 − 6.5 = 23.5 gives 23, and 70 + 6.5 = 76.5 gives 76. Likewise
        // 33 and 96 down the side.
        assertBounds(brush.getDrawing(target), 23, 33, 76, 96);

        // A new stroke starts a new box; the air brush's box is padded by its whole
        // 27 px stamp on each side.
        brush.reset();
        brush.setBrushType(BrushPath.BrushType.Air_Brush);
        brush.moveTo(canvas, 100, 100);
        brush.lineTo(canvas, 120, 110);
        // 100 − 27 = 73 and 120 + 27 = 147 across, 100 − 27 = 73 and 110 + 27 = 137 down; the
        // pencil's points no longer count.
        assertBounds(brush.getDrawing(target), 73, 73, 147, 137);
    }
}
