/*
 * Tests the editor's overlays, which are text and picked images that float over the canvas until
 * drawn into it, along with the read-permission flow, incoming and outgoing shares, and the
 * overlays' own geometry. Gestures are built from raw MotionEvents through Touches, picked images
 * are PNG files written to the cache directory and passed as file URIs, and overlays are found
 * among the root view's children. Each flow test checks which bars show, how the overlay's
 * translation, scale or style change, and what pixels reach the canvas, including that undo
 * restores it. The last tests build Text and Image views directly and drive them without layout.
 */
package com.garnovex.sketchbook;

import static com.garnovex.sketchbook.Answers.answer;
import static com.garnovex.sketchbook.Answers.clickSnackbarAction;
import static com.garnovex.sketchbook.Answers.idle;
import static com.garnovex.sketchbook.Answers.lastRequest;
import static com.garnovex.sketchbook.Touches.drag;
import static com.garnovex.sketchbook.Touches.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest extends EditorFixture {

    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * Fills the text field of the newest dialog and presses its positive button, then idles so the
     * overlay appears or updates.
     */
    private void typeInTextDialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_field)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The overlay of the given type over the canvas, or null. */
    private <T extends View> T overlay(Class<T> type) {
        // Only direct children of the root view are searched, and the first child of the type
        // wins.
        ViewGroup root = activity.findViewById(R.id.root_view);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) return type.cast(root.getChildAt(i));
        }
        return null;
    }

    private int countPixels(int color) {
        Bitmap canvas = drawingView.getCanvasBitmap();
        int count = 0;
        for (int x = 0; x < canvas.getWidth(); x++) {
            // Counts exact ARGB matches over every pixel, so antialiased edges of another shade
            // are not counted.
            for (int y = 0; y < canvas.getHeight(); y++) if (canvas.getPixel(x, y) == color) count++;
        }
        return count;
    }

    private static Uri png(int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Always the same cache file, so each call overwrites the image the previous call wrote.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Two fingers on a circle of radius r about (cx, cy), turned counter-clockwise on screen. */
    private static void turn(View view, float cx, float cy, float r, float degreesCounterClockwise) {
        // Uses enough steps that each move turns at most 15 degrees: 30 degrees gives ceil(2) + 1
        // = 3, moving through 10, 20 and 30.
        int steps = (int) Math.ceil(Math.abs(degreesCounterClockwise) / 15) + 1;
        for (int i = 0; i <= steps; i++) {
            double a = Math.toRadians(degreesCounterClockwise * i / steps);
            // y is negated because screen y grows downward, so a positive angle turns
            // counter-clockwise as seen; the two fingers sit at opposite ends of a diameter.
            float dx = (float) (r * Math.cos(a)), dy = (float) (-r * Math.sin(a));
            // The first pass puts the second finger down at index 1, shifted into the action's
            // pointer-index bits; later passes move both fingers.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            if (i == 0) touch(view, MotionEvent.ACTION_DOWN, cx - dx, cy - dy);
            touch(view, action, cx - dx, cy - dy, cx + dx, cy + dy);
            // After the last move, the second finger lifts and then the first.
            if (i == steps) {
                touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - dx, cy - dy, cx + dx, cy + dy);
                touch(view, MotionEvent.ACTION_UP, cx - dx, cy - dy);
            }
        }
    }

    /** Two fingers on a horizontal line through (cx, cy), spread from span to span * 2. */
    private static void pinchOut(View view, float cx, float cy, float span) {
        touch(view, MotionEvent.ACTION_DOWN, cx - span / 2, cy);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - span / 2, cy, cx + span / 2, cy);
        // The half span grows by a fifth of its start each move: span 200 gives 120, 140, 160, 180
        // and 200, ending at twice the span.
        for (int i = 1; i <= 5; i++) {
            float half = span / 2 * (1 + i / 5f);
            touch(view, MotionEvent.ACTION_MOVE, cx - half, cy, cx + half, cy);
        }
        // Fingers lift where the last move left them, one span from the centre on each side.
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - span, cy, cx + span, cy);
        touch(view, MotionEvent.ACTION_UP, cx - span, cy);
    }

    @Test
    public void textIsPlacedMovedScaledStyledAndDrawnUndoably() {
        click(R.id.text);
        typeInTextDialog("Hi");
        idle();
        Text text = overlay(Text.class);
        // Placing text swaps the tools and brush bars for the text bar.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tools_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.brush_bar).getVisibility());

        int x = text.getXTranslation(), y = text.getYTranslation();
        // A 40 by 40 drag moves the translation by the same number of pixels.
        drag(text, 100, 100, 140, 140);
        assertEquals(x + 40, text.getXTranslation());
        assertEquals(y + 40, text.getYTranslation());
        // Doubling the finger span is expected to scale the text by more than 1.5.
        pinchOut(text, 160, 200, 200);
        assertTrue(text.getScaleFactor() > 1.5f);

        click(R.id.text_color);
        pickSwatch(RED);
        assertEquals(RED, text.getColor());
        ImageButton italic = activity.findViewById(R.id.italic);
        // The icon tint in the off state, kept for comparing after the toggles.
        int inactive = iconColor(italic);
        click(R.id.italic);
        click(R.id.bold);
        assertTrue(text.isItalic() && text.isBold());
        assertNotEquals(inactive, iconColor(italic));
        assertNotEquals(inactive, iconColor((ImageButton) activity.findViewById(R.id.bold)));
        // A second tap on italic turns it off and restores the off tint.
        click(R.id.italic);
        assertFalse(text.isItalic());
        assertEquals(inactive, iconColor(italic));

        int width = text.getContentWidth();
        click(R.id.edit_text);
        typeInTextDialog("Hello\nthere");
        // Two longer lines make the content wider than "Hi".
        assertTrue(text.getContentWidth() > width);

        // An immutable copy, so later drawing can't change the snapshot that undo is compared
        // with.
        Bitmap blank = drawingView.getCanvasBitmap().copy(Bitmap.Config.ARGB_8888, false);
        click(R.id.draw_text);
        assertNull(overlay(Text.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tools_bar).getVisibility());
        // More than 50 red pixels show the text reached the canvas in its picked colour.
        assertTrue(countPixels(RED) > 50);
        click(R.id.undo);
        assertTrue(blank.sameAs(drawingView.getCanvasBitmap()));
    }

    @Test
    public void cancelOrBackRemovesTheOverlayAndBringsTheBarsBack() throws Exception {
        click(R.id.text);
        typeInTextDialog("Hi");
        // From the text bar, cancel brings back the brush bar that was hidden while text was
        // placed.
        click(R.id.cancel_text);
        assertNull(overlay(Text.class));
        assertEquals(View.GONE, activity.findViewById(R.id.text_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.brush_bar).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        click(R.id.import_image_button);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(png(50, 50, RED)));
        // The first back press only removes the image overlay; the activity finishes only on the
        // second.
        activity.onBackPressed();
        assertNull(overlay(Image.class));
        assertEquals(View.GONE, activity.findViewById(R.id.image_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tools_bar).getVisibility());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPickedImageIsPlacedMovedAndDrawnUndoably() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        click(R.id.import_image_button);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(overlay(Image.class));

        // An image that can't be loaded is not placed.
        click(R.id.import_image_button);
        // The URI names a cache file that was never written, so loading fails.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "gone.png"))));
        idle();
        assertNull(overlay(Image.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tools_bar).getVisibility());

        click(R.id.import_image_button);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(png(2000, 1000, RED)));
        idle();
        Image image = overlay(Image.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_bar).getVisibility());
        assertTrue(image.getContentWidth() <= image.getWidth());

        int x = image.getXTranslation();
        // Dragging 40 pixels left lowers the x translation by 40.
        drag(image, 100, 100, 60, 100);
        assertEquals(x - 40, image.getXTranslation());

        click(R.id.draw_image);
        assertNull(overlay(Image.class));
        assertTrue(countPixels(RED) > 1000);
        // The canvas had no red before the image, so undo must leave none.
        click(R.id.undo);
        assertEquals(0, countPixels(RED));
    }

    @Test
    public void theReadPermissionFlowRetriesThenOpensSettingsAndThePickerOnceGranted() throws Exception {
        // Cancelled at first, with no results, as a denial: the snackbar's OK asks again while
        // the system allows a rationale.
        click(R.id.import_image_button);
        assertEquals(101, lastRequest(activity).requestCode & 0xffff);
        answer(activity);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        clickSnackbarAction(activity);
        assertEquals(102, lastRequest(activity).requestCode & 0xffff);

        // Denied on a retry: another snackbar asks again, and none once the system stops asking.
        answer(activity, PackageManager.PERMISSION_DENIED);
        clickSnackbarAction(activity);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ, false);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertNull(activity.findViewById(android.support.design.R.id.snackbar_action));

        // With a rationale allowed, the import button shows the snackbar before asking; granted,
        // the picker opens.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        click(R.id.import_image_button);
        clickSnackbarAction(activity);
        assertEquals(102, lastRequest(activity).requestCode & 0xffff);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Once the system stops asking, the first request's snackbar opens the app's settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ, false);
        click(R.id.import_image_button);
        assertEquals(101, lastRequest(activity).requestCode & 0xffff);
        answer(activity, PackageManager.PERMISSION_DENIED);
        clickSnackbarAction(activity);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names this app's package so settings opens its details page.
        assertEquals("package:com.garnovex.sketchbook", settings.getData().toString());

        // Back from settings with the permission granted, the picker opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        // The result code is cancelled, yet the picker opens because the permission is now held.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aSharedImageOpensANewDrawingWithItOnceReadIsGranted() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND)
                .setClass(RuntimeEnvironment.getApplication(), DrawingActivity.class)
                .setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, png(100, 100, RED));
        // Opened without read, the shared image is not placed yet; its request uses 103, apart
        // from the import button's 101 and 102.
        open(share);
        assertNull(overlay(Image.class));
        assertEquals(103, lastRequest(activity).requestCode & 0xffff);

        // Granted in the shadow first so the check after the answer passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(overlay(Image.class) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_bar).getVisibility());
    }

    @Test
    public void shareSendsTheDrawingsPngCopy() {
        // A stroke gives the drawing content to save.
        drag(drawingView, 40, 60, 280, 60);
        click(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());

        // The chooser covers the editor, whose pause writes the copy before it is read.
        controller.pause();
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is the PNG copy of the lab's first drawing, and the file exists once the
        // pause has written it.
        assertEquals(DrawingLab.get().getDrawings().get(0).getPngDrawingUri(), stream);
        assertTrue(new File(stream.getPath()).exists());
    }

    @Test
    public void zoomableViewsKeepTheirAngleInRangeAndMultiplyTheirScale() {
        Text text = new Text(activity, "Hi");
        turn(text, 150, 150, 100, 30);
        // Turning 30 counter-clockwise reads -30 within a degree, so counter-clockwise is
        // negative. Then 60 clockwise gives +30, reported as -330, and 400 counter-clockwise gives
        // -370, reported as -10, so the asserted angles stay between -360 and 0.
        assertEquals(-30, text.getAngle(), 1);
        turn(text, 150, 150, 100, -60);
        assertEquals(-330, text.getAngle(), 1);
        turn(text, 150, 150, 100, 400);
        assertEquals(-10, text.getAngle(), 1);

        // Scaling multiplies: 1.5 then 2 gives 3.
        text.scale(1.5f);
        text.scale(2f);
        assertEquals(3f, text.getScaleFactor(), 1e-6);
    }

    @Test
    public void anImageShrinksToFitTheViewKeepingItsRatio() throws Exception {
        Image image = new Image(activity, png(2000, 1000, RED));
        // Called directly because the view is never laid out; the fit factor is min(1000 / 2000,
        // 800 / 1000) = 0.5, giving 1000 by 500.
        image.onSizeChanged(1000, 800, 0, 0);
        assertEquals(1000, image.getContentWidth());
        assertEquals(500, image.getContentHeight());

        Image small = new Image(activity, png(200, 100, RED));
        // A 200 by 100 image already fits and is not enlarged.
        small.onSizeChanged(1000, 800, 0, 0);
        assertEquals(200, small.getContentWidth());
    }

    @Test
    public void textDrawsEachLineBelowTheLastAndCapturesByQuadrant() {
        Text text = new Text(activity, "I\nI");
        text.setXTranslation(50);
        text.setYTranslation(50);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        text.draw(new Canvas(bitmap));
        // The second line is expected 1.2 content heights below the first line's y of 50; the scan
        // checks the row 5 pixels above that for any drawn pixel between x 45 and 79.
        int secondLine = 50 + (int) (text.getContentHeight() * 1.2);
        boolean drawn = false;
        for (int x = 45; x < 80; x++) drawn |= Color.alpha(bitmap.getPixel(x, secondLine - 5)) > 0;
        assertTrue(drawn);

        Text hi = new Text(activity, "Hi");
        hi.setXTranslation(150);
        hi.setYTranslation(150);
        Bitmap background = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        int size = (int) activity.getResources().getDimension(R.dimen.default_text_size);
        // The unturned capture: diag is how far its right edge reaches past the centre, and size
        // is the text size in pixels.
        DrawingBitmap first = hi.getDrawing(background);
        int diag = first.getRight() - 150;
        // Unturned, the box reaches size to the left and bottom and diag to the top and right.
        assertBox(first, 150 - size, 150 - diag, 150 + diag, 150 + size);
        turn(hi, 150, 150, 100, 135);
        // At -135 degrees the box reaches size to the left and top and diag to the right and
        // bottom.
        assertBox(hi.getDrawing(background), 150 - size, 150 - size, 150 + diag, 150 + diag);
        turn(hi, 150, 150, 100, 90);
        // At -225 degrees the right edge widens to diag plus size.
        assertBox(hi.getDrawing(background), 150 - size, 150 - size, 150 + diag + size, 150 + diag);
        turn(hi, 150, 150, 100, 90);
        // At -315 degrees the left edge sits at the centre, the top goes back to diag, and the
        // right stays at diag plus size.
        assertBox(hi.getDrawing(background), 150, 150 - diag, 150 + diag + size, 150 + diag);
    }

    /**
     * Compares all four edges of a captured box in the order left, top, right, bottom.
     */
    private static void assertBox(DrawingBitmap box, int left, int top, int right, int bottom) {
        assertEquals(left, box.getLeft());
        assertEquals(top, box.getTop());
        assertEquals(right, box.getRight());
        assertEquals(bottom, box.getBottom());
    }
}
