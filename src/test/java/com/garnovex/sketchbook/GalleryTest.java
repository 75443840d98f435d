/*
 * Drives the gallery screen against drawings saved straight into DrawingLab, checking their order,
 * taps that open the editor, long-press selection and the delete, export and share actions of its
 * action mode. setUp saves the drawings, drops the lab so the activity loads them afresh, and runs
 * AsyncTask work on the calling thread so idling the main looper settles the screen. Helpers reach
 * cells by adapter position and read the fragment's private action-mode helper by reflection, so
 * tests can assert whether selection is still on.
 */
package com.garnovex.sketchbook;

import static com.garnovex.sketchbook.Answers.answer;
import static com.garnovex.sketchbook.Answers.clickSnackbarAction;
import static com.garnovex.sketchbook.Answers.idle;
import static com.garnovex.sketchbook.Answers.lastRequest;
import static com.garnovex.sketchbook.Touches.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.garnovex.sketchbook.database.Drawing;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.helpers.ActionModeHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Key of the drawing id extra; a blank new drawing's intent lacks it and an opened drawing's
     * intent carries its id.
     */
    private static final String EXTRA_DRAWING_ID = "com.garnovex.sketchbook.drawingId";

    private ActivityController<GalleryActivity> controller;
    private GalleryActivity activity;
    private RecyclerView grid;
    /**
     * Named by date rank, not by the order they are saved in.
     */
    private Drawing oldest, newest, middle;

    /** Saves a drawing as the editor does on pause: its file, its PNG copy and its row. */
    static Drawing save(String id, long date, int background) {
        Drawing drawing = new Drawing("Drawing", id, new Date(date), background, null);
        // A 60 by 60 bitmap with one black pixel gives each saved drawing a non-empty image.
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(10, 10, Color.BLACK);
        drawing.save(bitmap);
        drawing.saveWithBackground(bitmap);
        DrawingLab.get().insertOrReplaceDrawing(drawing);
        return drawing;
    }

    @Before
    public void setUp() throws Exception {
        Labs.reset();
        // Runs AsyncTask work at once on the thread that starts it, so loads finish within the
        // test's own steps.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DrawingLab.initialize(RuntimeEnvironment.getApplication());
        // Saved out of date order, so the newest-first listing can't come from insertion order
        // alone.
        oldest = save("oldest", 1000, Color.RED);
        newest = save("newest", 3000, Color.YELLOW);
        middle = save("middle", 2000, Color.WHITE);
        // A row whose drawing file is gone; the listing test expects only three cells, so it is
        // left out.
        save("gone", 4000, Color.BLUE).getDrawingFile().delete();
        // Drops the lab that did the saving so the activity builds its own and reads the rows back
        // from the database.
        Labs.reset();
        controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        activity = controller.get();
        grid = activity.findViewById(R.id.recycler_view);
        idle();
    }

    @SuppressWarnings("unchecked")
    private FlexibleAdapter<Drawing> adapter() {
        return (FlexibleAdapter<Drawing>) grid.getAdapter();
    }

    private RecyclerView.ViewHolder cell(int position) {
        return grid.findViewHolderForAdapterPosition(position);
    }

    private void tap(int position) {
        cell(position).itemView.performClick();
        idle();
    }

    private void longPress(int position) {
        cell(position).itemView.performLongClick();
        idle();
    }

    /**
     * Reads GalleryFragment's private mActionMode helper by reflection; the mode it returns is
     * null once selection has ended, which the tests assert.
     */
    private ActionMode actionMode() throws Exception {
        Field helper = GalleryFragment.class.getDeclaredField("mActionMode");
        helper.setAccessible(true);
        return ((ActionModeHelper) helper.get(activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container))).getActionMode();
    }

    private void clickActionItem(int id) throws Exception {
        // Fires the item through the action mode's menu, then idles so its work and any mode
        // change take effect.
        actionMode().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    @Test
    public void listsSavedDrawingsNewestFirstWithTheirThumbnailsAndTheNewOnesOnReturn() throws Exception {
        assertEquals(3, adapter().getItemCount());
        assertEquals("newest", adapter().getItem(0).getId());
        assertEquals("middle", adapter().getItem(1).getId());
        assertEquals("oldest", adapter().getItem(2).getId());
        assertEquals(Color.YELLOW, ((ColorDrawable) cell(0).itemView.getBackground()).getColor());
        ImageView thumbnail = cell(0).itemView.findViewById(R.id.image_view);
        // The thumbnail loads asynchronously: this polls up to 100 times at 20 ms, about two
        // seconds, idling the looper each pass to deliver it.
        for (int i = 0; i < 100 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(thumbnail.getDrawable());

        // Leaves the gallery stopped while a new editor, with a null id, draws a stroke and saves
        // on pause; restarting the gallery must reload the list with that fourth drawing first,
        // dated after 3000.
        controller.pause().stop();
        ActivityController<DrawingActivity> editor = Robolectric.buildActivity(DrawingActivity.class,
                DrawingActivity.newIntent(activity, null)).setup();
        drag(editor.get().findViewById(R.id.drawing_view), 40, 60, 200, 60);
        editor.pause().stop().destroy();
        controller.restart().start().resume();
        idle();
        assertEquals(4, adapter().getItemCount());
        assertTrue(adapter().getItem(0).getDate().getTime() > 3000);
    }

    @Test
    public void theNewButtonOpensABlankDrawing() {
        activity.findViewById(R.id.new_drawing_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawingActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.hasExtra(EXTRA_DRAWING_ID));
    }

    @Test
    public void aTapOpensThatDrawing() {
        // Position 1 is the middle drawing, since the grid lists newest first.
        tap(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("middle", intent.getStringExtra(EXTRA_DRAWING_ID));
    }

    @Test
    public void aLongPressStartsSelectingAndTapsToggleUntilNoneIsLeft() throws Exception {
        longPress(0);
        assertNotNull(actionMode().getMenu().findItem(R.id.delete));
        assertNotNull(actionMode().getMenu().findItem(R.id.export));
        assertNotNull(actionMode().getMenu().findItem(R.id.share));
        assertTrue(adapter().isSelected(0));

        // While selecting, a tap toggles the cell instead of opening the editor, hence no started
        // activity.
        tap(2);
        assertEquals(2, adapter().getSelectedItemCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(2);
        // Deselecting the last cell ends the action mode and returns the adapter to idle mode.
        tap(0);
        assertEquals(0, adapter().getSelectedItemCount());
        assertNull(actionMode());
        assertEquals(FlexibleAdapter.MODE_IDLE, adapter().getMode());
    }

    @Test
    public void deleteRemovesTheSelectedDrawingsFilesRowsAndCells() throws Exception {
        longPress(0);
        tap(2);
        clickActionItem(R.id.delete);

        assertEquals(1, adapter().getItemCount());
        assertFalse(newest.getDrawingFile().exists());
        assertFalse(oldest.getPngDrawingFile().exists());
        assertNull(actionMode());
        // Rebuilds the lab from the database so the check covers the stored rows, not just the
        // cells.
        Labs.reset();
        DrawingLab.initialize(RuntimeEnvironment.getApplication());
        assertEquals(1, DrawingLab.get().getDrawings().size());
        assertEquals(middle, DrawingLab.get().getDrawings().get(0));
    }

    @Test
    public void exportCopiesThePngsToTheGalleryFolderOnceWriteIsGranted() throws Exception {
        // Granted up front, so export copies at once with no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        longPress(0);
        tap(1);
        clickActionItem(R.id.export);

        assertTrue(new File(newest.getGalleryDrawingPath()).exists());
        assertEquals(newest.getPngDrawingFile().length(), new File(newest.getGalleryDrawingPath()).length());
        assertTrue(new File(middle.getGalleryDrawingPath()).exists());
        assertNull(actionMode());
    }

    @Test
    public void exportWithoutWriteRetriesThroughTheSnackbarThenOpensSettings() throws Exception {
        longPress(0);
        clickActionItem(R.id.export);
        // Masking keeps the low 16 bits, the code the app chose, because the support library packs
        // a fragment's index into the bits above when a fragment makes the request. The first
        // request uses 101, a snackbar retry 102.
        assertEquals(101, lastRequest(activity).requestCode & 0xffff);
        answer(activity, PackageManager.PERMISSION_DENIED);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        // With a rationale allowed, the snackbar's action asks again.
        clickSnackbarAction(activity);
        assertEquals(102, lastRequest(activity).requestCode & 0xffff);

        answer(activity, PackageManager.PERMISSION_DENIED);
        clickSnackbarAction(activity);
        // The system's permission dialog pauses the gallery while it asks.
        controller.pause().resume();
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(new File(newest.getGalleryDrawingPath()).exists());
        assertNull(actionMode());

        // Write is still not held; with a rationale allowed, export shows the snackbar first and
        // its action makes the request, and a denial once the system stops asking leaves no
        // snackbar.
        longPress(1);
        clickActionItem(R.id.export);
        clickSnackbarAction(activity);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertNull(activity.findViewById(android.support.design.R.id.snackbar_action));

        // The selection on cell 1 survives the failed export; a denied first request with no
        // rationale turns the snackbar's action into opening the app's settings, and nothing is
        // exported.
        clickActionItem(R.id.export);
        assertEquals(101, lastRequest(activity).requestCode & 0xffff);
        answer(activity, PackageManager.PERMISSION_DENIED);
        clickSnackbarAction(activity);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertFalse(new File(middle.getGalleryDrawingPath()).exists());
    }

    @Test
    public void shareSendsOnePngOrAllOfThem() throws Exception {
        // A single selection goes out as ACTION_SEND with one stream, and sending ends the action
        // mode.
        longPress(0);
        clickActionItem(R.id.share);
        Intent one = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("image/png", one.getType());
        assertEquals(newest.getPngDrawingUri(), one.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNull(actionMode());

        // Two selections go out as ACTION_SEND_MULTIPLE with a list of both PNG URIs.
        longPress(0);
        tap(2);
        clickActionItem(R.id.share);
        Intent several = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        ArrayList<Uri> uris = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.contains(newest.getPngDrawingUri()) && uris.contains(oldest.getPngDrawingUri()));
    }

    @Test
    public void aboutOpensTheAboutScreen() {
        shadowOf(activity).clickMenuItem(R.id.about);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The started intent is used to build the about activity, checking that it leads to a
        // screen hosting AboutFragment.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertTrue(about.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AboutFragment);
    }
}
