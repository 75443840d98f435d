/*
 * Base for editor tests. Before each test it resets the labs, makes AsyncTask work run at once on
 * the calling thread, and opens DrawingActivity on a new drawing. It keeps the controller, the
 * activity and the DrawingView, and offers helpers that click, idle the main looper, read canvas
 * pixels, choose a swatch in the colour dialog and sample an icon's colour.
 */
package com.garnovex.sketchbook;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the editor on a blank drawing, as the gallery's new-drawing button does, and works its
 * controls as a user would.
 */
abstract class EditorFixture {
    /**
     * These must equal swatch colours in the colour dialog, or pickSwatch finds nothing to click.
     */
    static final int RED = 0xFFF44336;
    static final int YELLOW = 0xFFFFEB3B;

    ActivityController<DrawingActivity> controller;
    DrawingActivity activity;
    DrawingView drawingView;

    @Before
    public void setUp() throws Exception {
        Labs.reset();
        // With this executor, background saves and loads finish before the next line of the test
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A null drawing opens the editor blank, as the gallery's new-drawing button does.
        open(DrawingActivity.newIntent(RuntimeEnvironment.getApplication(), null));
    }

    void open(Intent intent) {
        // setup runs create, start, resume and makes the activity visible, so views are laid out
        // and measured.
        controller = Robolectric.buildActivity(DrawingActivity.class, intent).setup();
        activity = controller.get();
        drawingView = activity.findViewById(R.id.drawing_view);
        // Runs the tasks already posted to the main looper, so the editor has finished its
        // start-up when tests begin.
        shadowOf(getMainLooper()).idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    int pixel(int x, int y) {
        // Reads the drawing bitmap itself; pixels never drawn on read 0, transparent.
        return drawingView.getCanvasBitmap().getPixel(x, y);
    }

    /** Picks a swatch in the open colour dialog and presses OK. */
    static void pickSwatch(int color) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Swatches are the clickable views, since ColorView sets itself clickable. The cast
        // assumes every touchable in the grid is a ColorView.
        for (View swatch : dialog.findViewById(R.id.colors_container_gridlayout).getTouchables()) {
            if (((ColorView) swatch).getColor() == color) swatch.performClick();
        }
        // OK is pressed even if no swatch matched, so a wrong colour shows up in the test's
        // asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The colour at the top middle of an image button's icon: blue when active, grey when not. */
    static int iconColor(ImageButton button) {
        Bitmap icon = ((BitmapDrawable) button.getDrawable()).getBitmap();
        // Reads the pixel 2 rows down at the horizontal middle of the icon bitmap.
        return icon.getPixel(icon.getWidth() / 2, 2);
    }
}
