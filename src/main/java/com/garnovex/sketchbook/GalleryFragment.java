/*
 * Shows the saved drawings as a grid, newest first, and lets the user create, open, delete, share
 * or export them. setUpAdapter loads drawings from DrawingLab into a FlexibleAdapter, which
 * onCreateView must build before it attaches the ActionModeHelper and click listeners; onResume
 * reloads the list. A long click starts multi-select action mode, whose menu deletes the selection
 * on a background task, shares PNG copies, or exports them after a WRITE_EXTERNAL_STORAGE
 * permission flow that onRequestPermissionsResult completes. Export keeps the selection alive
 * until exportToGallery runs, and exportToGallery ends the action mode itself.
 */
package com.garnovex.sketchbook;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.garnovex.sketchbook.database.Drawing;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollGridLayoutManager;
import eu.davidea.flexibleadapter.helpers.ActionModeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GalleryFragment extends Fragment {

    private static final String TAG = "GalleryFragment";

    /**
     * Request code for the first permission prompt; if the user denies it, a Snackbar offers to
     * ask again or to open the app settings.
     */
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 101;
    /**
     * Request code for prompts issued again after a rationale was shown;
     * onRequestPermissionsResult handles it apart from 101.
     */
    private static final int REQUEST_DENIED_PERMISSION_WRITE_EXTERNAL_STORAGE = 102;

    private RecyclerView mRecyclerView;
    private FlexibleAdapter<Drawing> mAdapter;
    private ActionModeHelper mActionMode;

    private FloatingActionButton mNewDrawingButton;

    public static Fragment newInstance() {
        return new GalleryFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called, and the
        // About entry never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_galley, container, false);

        mNewDrawingButton = view.findViewById(R.id.new_drawing_button);
        mNewDrawingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes null instead of an existing drawing, unlike the grid's item click, which
                // passes the tapped Drawing.
                Intent intent = DrawingActivity.newIntent(getContext(), null);
                startActivity(intent);
            }
        });

        // Must run before the ActionModeHelper below is built, because the helper and both
        // listeners use mAdapter, which stays null until setUpAdapter creates it.
        setUpAdapter();

        // Initialize Action Mode Helper
        mActionMode = new ActionModeHelper(mAdapter, R.menu.fragment_gallery_action_mode, new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                //Set status bar color
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // setStatusBarColor needs API 21, so older versions keep their colour; from
                    // API 23 the code uses Context.getColor, and before that Resources.getColor.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        getActivity().getWindow().setStatusBarColor(getContext().getColor(R.color.dark_gray));
                    } else {
                        getActivity().getWindow().setStatusBarColor(getContext().getResources().getColor(R.color.dark_gray));
                    }
                }

                // Returning true lets the action mode start.
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:

                        // Each drawing is looked up on the UI thread while the positions still
                        // match the list; DeletingDrawingTask then deletes its files and record
                        // off the main thread.
                        for(int i : mAdapter.getSelectedPositions()) {
                            new DeletingDrawingTask().execute(mAdapter.getItem(i));
                        }
                        // Takes the rows out of the grid at once, without waiting for the
                        // background deletes to finish.
                        mAdapter.removeAllSelectedItems();

                        break;
                    case R.id.export: {
                        // If the permission is already granted, exportToGallery runs now;
                        // otherwise the outcome arrives later in onRequestPermissionsResult.
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_DENIED) {

                            // Should we show an explanation?
                            if (shouldShowRequestPermissionRationale(
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                // The rationale Snackbar's OK button asks again with request code
                                // 102.
                                Snackbar.make(getView().findViewById(R.id.coordinatorLayout), R.string.request_save_photos_permission,
                                        Snackbar.LENGTH_LONG)
                                        .setAction(R.string.ok, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        REQUEST_DENIED_PERMISSION_WRITE_EXTERNAL_STORAGE);
                                            }
                                        })
                                        .setActionTextColor(Color.YELLOW)
                                        .show();

                            } else {
                                // No explanation needed, we can request the permission.
                                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                            }

                            // Returns before mode.finish() so the selection survives until the
                            // permission result arrives, because exportToGallery reads the
                            // selected positions.
                            return true;

                        } else {
                            exportToGallery();
                        }

                        // exportToGallery has already finished the action mode, so this return
                        // skips the shared mode.finish() below.
                        return true;
                    }
                    case R.id.share:
                        Intent intent;

                        // A single selection goes out as ACTION_SEND with one stream URI; two or
                        // more go out as ACTION_SEND_MULTIPLE with an ArrayList, so three selected
                        // drawings give three PNG URIs.
                        if (mAdapter.getSelectedItemCount() == 1) {
                            intent = new Intent(Intent.ACTION_SEND);

                            Drawing drawing = mAdapter.getItem(mAdapter.getSelectedPositions().get(0));
                            // The PNG copy is made first, so a PNG file exists before its URI is
                            // taken.
                            drawing.createPngCopyIfNotExist(getContext());

                            intent.putExtra(Intent.EXTRA_STREAM, drawing.getPngDrawingUri());
                        } else {
                            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            ArrayList<Uri> uriArrayList = new ArrayList<>();
                            for (int i : mAdapter.getSelectedPositions()) {

                                mAdapter.getItem(i).createPngCopyIfNotExist(getContext());

                                uriArrayList.add(mAdapter.getItem(i).getPngDrawingUri());
                            }
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArrayList);

                            intent.putExtra(Intent.EXTRA_TEXT, "Sketchbook");
                        }

                        // Both branches use the image/png type, matching the PNG copies they
                        // attach.
                        intent.setType("image/png");

                        startActivity(intent);

                        break;
                }
                // Delete and share end the action mode here; export returns earlier.
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

                //Set status bar color
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Puts back the gallery's primary dark colour, which onCreateActionMode
                        // had replaced with dark gray.
                        getActivity().getWindow().setStatusBarColor(getContext().getColor(R.color.galleryColorPrimaryDark));
                    } else {
                        getActivity().getWindow().setStatusBarColor(getContext().getResources().getColor(R.color.galleryColorPrimaryDark));
                    }
                }
            }
        }).withDefaultMode(FlexibleAdapter.MODE_MULTI);

        mAdapter.initializeListeners(new FlexibleAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // A long click starts or extends the selection through the helper, which needs the
                // hosting AppCompatActivity.
                mActionMode.onLongClick((AppCompatActivity)getActivity(), position);
            }
        });

        mAdapter.initializeListeners(new FlexibleAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(int position) {
                boolean clicked = false;
                // Outside selection mode a click opens the drawing in DrawingActivity; during
                // action mode the helper handles the click, and its result goes back to the
                // adapter.
                if (mAdapter.getMode() == FlexibleAdapter.MODE_IDLE || mActionMode == null) {
                    Intent intent = DrawingActivity.newIntent(getContext(), mAdapter.getItem(position));
                    startActivity(intent);
                    clicked = true;
                } else
                    clicked = mActionMode.onClick(position);

                return clicked;
            }
        });

        mRecyclerView = view.findViewById(R.id.recycler_view);
        // The column count comes from galley_cols_count, the same resource GalleryItemHolder
        // divides the screen width by when it sizes each cell.
        GridLayoutManager layoutManager = new SmoothScrollGridLayoutManager(getContext(), getResources().getInteger(R.integer.galley_cols_count));
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);

        // Admob banner
        AdView adView = view.findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_gallery, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        // Only About is handled; returning false for any other item leaves it to the activity or
        // to other fragments.
        switch (item.getItemId()) {
            case R.id.about:
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list each time the fragment resumes, so the grid shows DrawingLab's current
        // drawings after the user returns from another activity.
        setUpAdapter();
    }

    /**
     * The first call creates the adapter; later calls only swap in a new list with updateDataSet,
     * so the listeners and the action mode helper stay attached.
     */
    private void setUpAdapter() {

        List<Drawing> drawings = DrawingLab.get().getDrawings();

        // Sorts newest first: the comparator compares the second drawing's date with the first, so
        // a later date comes before an earlier one.
        Collections.sort(drawings, new Comparator<Drawing>() {
            @Override
            public int compare(Drawing drawing, Drawing t1) {
                return t1.getDate().compareTo(drawing.getDate());
            }
        });

        if (mAdapter == null) {
            mAdapter = new FlexibleAdapter<Drawing>(drawings) {
                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    super.onBindViewHolder(holder, position);
                }
            };
        } else {
            mAdapter.updateDataSet(drawings);
        }
    }

    /**
     * Must run while the selection is still active. For each selected drawing it makes sure a PNG
     * copy exists, exports it and records its gallery path; then it has the media scanner index
     * those paths and ends the action mode.
     */
    private void exportToGallery() {

        // One path slot per selected drawing, so three selected drawings fill indices 0 to 2.
        String[] selectedDrawingsPaths = new String[mAdapter.getSelectedItemCount()];

        for (int i = 0; i < mAdapter.getSelectedItemCount(); i++) {
            Drawing drawing = mAdapter.getItem(mAdapter.getSelectedPositions().get(i));

            drawing.createPngCopyIfNotExist(getContext());
            drawing.exportToGallery();

            selectedDrawingsPaths[i] = drawing.getGalleryDrawingPath();
        }

        // With null MIME types the scanner infers the type from each file, and with a null
        // callback completion is ignored.
        MediaScannerConnection.scanFile(getContext(), selectedDrawingsPaths, null, null);

        // Finishes through the helper because this can run from onRequestPermissionsResult, where
        // the callback's ActionMode isn't available.
        mActionMode.getActionMode().finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                              @NonNull String[] permissions,
                                              @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // First request: if granted, the selection is exported. If denied, a Snackbar's OK
            // asks again with code 102 while a rationale may still be shown, or opens the app's
            // settings once the system will no longer prompt.
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportToGallery();
                } else {
                    Snackbar.make(getView().findViewById(R.id.coordinatorLayout), R.string.request_save_photos_permission,
                            Snackbar.LENGTH_LONG)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    if (shouldShowRequestPermissionRationale(
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        // Should we show an explanation?

                                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                REQUEST_DENIED_PERMISSION_WRITE_EXTERNAL_STORAGE);
                                    } else {
                                        // Never ask again is checked, so permission denied
                                        // permanently and you have to take the user to your app’s
                                        // settings page and ask them to enable the permission in order for the feature of this app to work.

                                        Utilities.openAppInSettings(GalleryFragment.this, 0);
                                    }
                                }
                            })
                            .setActionTextColor(Color.YELLOW)
                            .show();
                }

                break;
            }
            // Repeated request: if granted, the selection is exported. If denied, another Snackbar
            // offering to ask again appears only while a rationale may still be shown; otherwise
            // nothing happens.
            case REQUEST_DENIED_PERMISSION_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportToGallery();
                } else {
                    // Check if we should again show a UI explaining to the user why permission is needed.

                    if (shouldShowRequestPermissionRationale(
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Show a UI
                        Snackbar.make(getView().findViewById(R.id.coordinatorLayout), R.string.request_save_photos_permission,
                                Snackbar.LENGTH_LONG)
                                .setAction(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Request the permission again
                                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                REQUEST_DENIED_PERMISSION_WRITE_EXTERNAL_STORAGE);
                                    }
                                })
                                .setActionTextColor(Color.YELLOW)
                                .show();
                    }
                }

                break;
            }
        }

    }

    /**
     * Deletes one drawing per execute call: its drawing file, then its PNG copy, then its
     * DrawingLab record, all off the main thread. It reads only drawings[0], so the delete loop
     * starts one task per selected drawing.
     */
    private class DeletingDrawingTask extends AsyncTask<Drawing, Void, Void> {

        @Override
        protected Void doInBackground(Drawing... drawings) {

            // File.delete returns false instead of throwing, so a missing PNG copy does not stop
            // the record from being removed.
            drawings[0].getDrawingFile().delete();
            drawings[0].getPngDrawingFile().delete();
            DrawingLab.get().deleteDrawing(drawings[0]);

            return null;
        }
    }

}
