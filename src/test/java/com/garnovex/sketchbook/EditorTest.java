/*
 * Drives the drawing editor through EditorFixture and the Touches helpers, checking results in
 * canvas pixels and view state. The tests cover each brush and the eraser, two-finger touches that
 * draw nothing, the size slider, the brush and background colour dialogs, undo and redo with their
 * buttons, saving on pause and reopening, and the requested screen orientation. The airbrush's
 * pixels may land after a touch call returns, so its tests poll for up to 100 × 20 ms = 2 s before
 * asserting.
 */
package com.garnovex.sketchbook;

import static android.os.Looper.getMainLooper;
import static com.garnovex.sketchbook.Touches.drag;
import static com.garnovex.sketchbook.Touches.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.garnovex.sketchbook.database.Drawing;

import de.hdodenhof.circleimageview.CircleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorTest extends EditorFixture {

    @Test
    public void eachBrushDrawsAlongTheStrokeAndTheEraserClears() throws Exception {
        // The editor starts with a black pencil, which paints the pixel in the middle of the
        // stroke.
        drag(drawingView, 40, 60, 280, 60);
        assertEquals(Color.BLACK, pixel(160, 60));

        click(R.id.highlighter);
        // Each brush draws on its own row, 60 pixels apart, so the eraser pass below can check
        // each row separately.
        drag(drawingView, 40, 120, 280, 120);
        assertEquals(Color.BLACK, pixel(160, 120));

        click(R.id.air_brush);
        drag(drawingView, 40, 180, 280, 180);
        for (int i = 0; i < 100 && pixel(160, 180) != Color.BLACK; i++) Thread.sleep(20);
        assertEquals(Color.BLACK, pixel(160, 180));

        click(R.id.eraser);
        // A vertical pass at x = 160 crosses all three rows.
        drag(drawingView, 160, 20, 160, 220);
        assertEquals(0, pixel(160, 60));
        assertEquals(0, pixel(160, 120));
        assertEquals(0, pixel(160, 180));
        // A point on the first stroke away from the eraser's path stays black, so the eraser
        // clears only where it passes.
        assertEquals(Color.BLACK, pixel(60, 60));
    }

    @Test
    public void theAirBrushStampsEachSegmentOfAQuickStrokeFromItsOwnStart() throws Exception {
        click(R.id.air_brush);
        // Quick strokes round three sides of a square: each side is stamped, and neither the
        // middle nor the open side, from the last stroke's end to the next one's start, is.
        for (int n = 0; n < 10; n++) {
            // Each run draws a down, two moves and an up that trace three sides of a square. The
            // side that would close the square, from (40, 280) back to (40, 40), must stay blank.
            touch(drawingView, MotionEvent.ACTION_DOWN, 40, 40);
            touch(drawingView, MotionEvent.ACTION_MOVE, 280, 40);
            touch(drawingView, MotionEvent.ACTION_MOVE, 280, 280);
            touch(drawingView, MotionEvent.ACTION_UP, 40, 280);
            // Waits until a pixel on each drawn side is painted, or the 2 s limit is reached.
            for (int i = 0; i < 100 && (pixel(160, 40) == 0 || pixel(280, 160) == 0 || pixel(160, 280) == 0); i++) {
                Thread.sleep(20);
            }
            assertNotEquals(0, pixel(160, 40));
            assertNotEquals(0, pixel(280, 160));
            assertNotEquals(0, pixel(160, 280));
            // The centre and the midpoint of the open side must stay blank, so stamps follow the
            // segments and never bridge the jump to the next stroke's start.
            assertEquals(0, pixel(160, 160));
            assertEquals(0, pixel(40, 160));
            // Undoing clears the run, so the next run's non-zero checks cannot pass on pixels left
            // from the one before.
            click(R.id.undo);
        }
    }

    @Test
    public void twoFingersDrawNothing() {
        touch(drawingView, MotionEvent.ACTION_DOWN, 40, 40);
        // Pointer index 1 is shifted into the action's index bits, so this event marks the second
        // finger going down.
        touch(drawingView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 40, 200, 40);
        for (int y = 60; y <= 240; y += 60) {
            // Both fingers move down 60 pixels per step, from y = 60 to y = 240.
            touch(drawingView, MotionEvent.ACTION_MOVE, 40, y, 200, y);
        }
        touch(drawingView, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 240, 200, 240);
        touch(drawingView, MotionEvent.ACTION_UP, 40, 240);

        for (int y = 60; y <= 240; y += 10) {
            // Every 10 pixels along both fingers' paths stays blank.
            assertEquals(0, pixel(40, y));
            assertEquals(0, pixel(200, y));
        }
        // Lifting the last finger starts no stroke that the next one would take in.
        drag(drawingView, 100, 120, 280, 120);
        // The new stroke from (100, 120) to (280, 120) must not be joined to the point where the
        // last finger lifted.
        assertEquals(0, pixel(40, 240));
    }

    @Test
    public void theSliderSetsTheSelectedToolsSize() {
        CircleImageView pencil = activity.findViewById(R.id.pencil);
        CircleImageView highlighter = activity.findViewById(R.id.highlighter);
        // Choosing the highlighter and then the pencil shows that selection moves the highlighted
        // fill colour between tools.
        click(R.id.highlighter);
        click(R.id.pencil);
        int selected = activity.getResources().getColor(R.color.icon_selected_background);
        assertEquals(selected, pencil.getFillColor());
        assertNotEquals(selected, highlighter.getFillColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seek_bar_parent).getVisibility());

        drag(drawingView, 40, 100, 280, 100);
        // The width of the stroke drawn at the starting size, for comparison after the slider
        // changes.
        int thin = strokeWidth(160, 100);

        View seekBar = activity.findViewById(R.id.brush_size_seek_bar);
        View preview = activity.findViewById(R.id.brush_size_preview);
        touch(seekBar, MotionEvent.ACTION_DOWN, 10, 5);
        // The drag ends at the right edge of the seek bar, its largest value, which the pencil
        // then reports as 100.
        touch(seekBar, MotionEvent.ACTION_MOVE, seekBar.getWidth() - 1, 5);
        // The size preview is shown only while the slider is dragged and hidden again on release.
        assertEquals(View.VISIBLE, preview.getVisibility());
        touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() - 1, 5);
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals(100, drawingView.getBrush().getPencilSize(), 0);

        drag(drawingView, 40, 200, 280, 200);
        // The stroke at the largest size must be more than twice as wide as the first.
        assertTrue(strokeWidth(160, 200) > 2 * thin);
    }

    private int strokeWidth(int x, int y) {
        int width = 0;
        // Counts pixels in the 81-pixel column from y − 40 to y + 40 whose alpha is over 128,
        // which gives the stroke's width at that point.
        for (int dy = -40; dy <= 40; dy++) if (Color.alpha(pixel(x, y + dy)) > 128) width++;
        return width;
    }

    @Test
    public void theColourDialogsSetTheBrushAndTheBackground() {
        click(R.id.color);
        // The picked swatch sets both the brush colour and the fill of the colour button.
        pickSwatch(RED);
        assertEquals(RED, drawingView.getBrushColor());
        assertEquals(RED, ((CircleImageView) activity.findViewById(R.id.color)).getFillColor());
        drag(drawingView, 40, 60, 280, 60);
        assertEquals(RED, pixel(160, 60));

        click(R.id.color);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The switch button swaps the swatch grid for the free colour picker.
        dialog.findViewById(R.id.switch_button).performClick();
        View picker = dialog.findViewById(R.id.color_picker);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // Touching near the top middle of the picker picks some colour, shown in new_color, that
        // is not red.
        touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, 10);
        int picked = ((ColorDrawable) dialog.findViewById(R.id.new_color).getBackground()).getColor();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertNotEquals(RED, picked);
        assertEquals(picked, drawingView.getBrushColor());

        click(R.id.background_button);
        pickSwatch(YELLOW);
        // The background dialog works like the colour dialog but sets the view's background colour
        // and the button's background.
        assertEquals(YELLOW, drawingView.getBackgroundColor());
        assertEquals(YELLOW, ((ColorDrawable) activity.findViewById(R.id.background_button).getBackground()).getColor());

        // The eraser paints the background colour while it moves.
        click(R.id.eraser);
        // The eraser touches down and moves without lifting, so the stroke is still in progress
        // when the view is drawn.
        touch(drawingView, MotionEvent.ACTION_DOWN, 160, 20);
        touch(drawingView, MotionEvent.ACTION_MOVE, 160, 100);
        // Erased canvas pixels are transparent, as the first test shows, so the check draws the
        // whole view, where the background colour is painted.
        Bitmap screen = Bitmap.createBitmap(drawingView.getWidth(), drawingView.getHeight(), Bitmap.Config.ARGB_8888);
        drawingView.draw(new Canvas(screen));
        assertEquals(YELLOW, screen.getPixel(160, 60));
    }

    @Test
    public void undoAndRedoRestoreThePixelsAndFollowTheButtons() {
        ImageButton undo = activity.findViewById(R.id.undo);
        ImageButton redo = activity.findViewById(R.id.redo);
        // With nothing drawn, there is nothing to undo.
        assertFalse(undo.isEnabled());

        drag(drawingView, 40, 60, 280, 60);
        assertTrue(undo.isEnabled());
        // The undo icon's colour while it is active, used below as the active colour for both
        // buttons.
        int on = iconColor(undo);

        click(R.id.undo);
        assertEquals(0, pixel(160, 60));
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());
        // The redo button takes the active colour and undo loses it.
        assertEquals(on, iconColor(redo));
        assertNotEquals(on, iconColor(undo));

        click(R.id.redo);
        assertEquals(Color.BLACK, pixel(160, 60));
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
        assertNotEquals(on, iconColor(redo));
    }

    @Test
    public void pausingSavesTheDrawingAndOpeningItShowsThePixels() {
        controller.pause();
        // Pausing a blank drawing stores nothing.
        assertTrue(DrawingLab.get().getDrawings().isEmpty());
        controller.resume();

        drag(drawingView, 40, 60, 280, 60);
        controller.pause();
        controller.resume();
        // Two pauses of the same drawing still leave a single stored drawing.
        controller.pause();

        List<Drawing> drawings = DrawingLab.get().getDrawings();
        assertEquals(1, drawings.size());
        Drawing drawing = drawings.get(0);
        assertTrue(drawing.getDrawingFile().exists());
        Bitmap png = BitmapFactory.decodeFile(drawing.getPngDrawingFile().getPath());
        assertEquals(Color.BLACK, png.getPixel(160, 60));
        // The exported PNG has the white background painted in, while the canvas reopened below
        // keeps transparent pixels where nothing was drawn.
        assertEquals(Color.WHITE, png.getPixel(160, 160));

        // The first activity is stopped and destroyed before the editor opens again on the saved
        // drawing.
        controller.stop().destroy();
        open(DrawingActivity.newIntent(RuntimeEnvironment.getApplication(), drawing));
        assertEquals(Color.BLACK, pixel(160, 60));
        assertEquals(0, pixel(160, 160));
    }

    @Test
    public void theEditorKeepsPortraitElseFollowsTheSensorInLandscape() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("land");
        open(DrawingActivity.newIntent(RuntimeEnvironment.getApplication(), null));
        // Under the land qualifier, a newly opened editor asks for sensor landscape instead of
        // portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }
}
