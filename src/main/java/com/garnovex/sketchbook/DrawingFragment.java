/*
 * Runs the drawing screen. It loads a saved Drawing or creates a new one, wires the brush, colour,
 * text, image, undo/redo and share controls to a DrawingView, and stores the canvas through
 * DrawingLab when the fragment pauses. The colour and text dialogs, the image picker and the app
 * settings page report back through onActivityResult, keyed by request code. Storage permission
 * answers arrive in onRequestPermissionsResult and lead to the same importImage or drawImage
 * paths. Text and images are first placed as temporary overlay views, with their own bar shown and
 * the tool and brush bars hidden. Committing draws an overlay into DrawingView; cancelling or
 * pressing back removes it.
 */
package com.garnovex.sketchbook;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.garnovex.sketchbook.database.Drawing;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;
import java.util.UUID;

/**
 * Implements DrawingHistory.Callbacks so DrawingView can turn the undo and redo buttons on and off
 * as its history changes. onCreateView registers the fragment as the listener.
 */
public class DrawingFragment extends Fragment implements DrawingHistory.Callbacks {

    private static final String TAG = "DrawingFragment";

    /**
     * Argument key for the id of a saved drawing. When it is present, onCreate looks the drawing
     * up in DrawingLab and onCreateView decodes its bitmap file.
     */
    private static final String KEY_DRAWING_ID = "drawing_id";
    /**
     * Argument key for an image Uri to place on a fresh drawing. If it is set, onCreate builds a
     * new Drawing and does not look up an id.
     */
    private static final String KEY_IMAGE_URI = "image_uri";
    /**
     * The record being edited. onPause copies the background colour and the canvas bitmaps into it
     * and then stores it.
     */
    private Drawing mDrawing;
    private ImageButton mShareButton;
    private BrushSizePreView mPreView;
    private ImageButton mRedoButton;
    private ImageButton mUndoButton;
    /**
     * The brush whose size the seek bar edits. Each of the four brush buttons sets it. It holds
     * Java's default 0 until one of them is tapped. It also decides whether the preview takes the
     * brush colour or the background colour.
     */
    private int mSelectedBrushType;
    private ImageButton mBackgroundButton;
    private DrawingView mDrawingView;
    private ImageButton mTextButton;
    private RelativeLayout mRootView;
    /**
     * Text overlay waiting to be placed. It is created from the text dialog result and cleared by
     * cancelText. The text colour, italic, bold, edit and draw buttons all read it, so they are
     * only used while the text bar is showing.
     */
    private Text mTemText;
    private LinearLayout mTextBar;
    private ImageButton mTextColorButton;
    private ImageButton mItalicButton;
    private ImageButton mBoldButton;
    private ImageButton mEditTextButton;
    private ImageButton mDrawTextButton;
    private ImageButton mCancelTextButton;
    private ImageButton mImportImageButton;
    /**
     * Image overlay waiting to be placed. drawImage sets it, and committing or cancelling the
     * image clears it.
     */
    private Image mTemImage;
    private ImageButton mCancelImageButton;
    private ImageButton mDrawImageButton;
    private LinearLayout mImageBar;
    private LinearLayout mToolBar;
    private LinearLayout mBrushBar;
    private CircleImageView mColorView;
    private CircleImageView mPencilView;
    private CircleImageView mHighlighterView;
    private CircleImageView mAirBrushView;
    private CircleImageView mEraserView;
    private SeekBar mSeekBar;
    /**
     * Holds the brush size seek bar. A brush button shows it. Starting a stroke or hiding the main
     * bars hides it again.
     */
    private FrameLayout mSeekBarParent;

    private static final String TAG_COLOR_PICKER_DIALOG = "color_picker_dialog_tag";
    private static final String TAG_TEXT_DIALOG = "text_dialog_tag";
    /**
     * Codes 10 to 16 come back through onActivityResult from the dialogs, the image picker and the
     * app settings page. They must stay distinct, because the switch there tells the results apart
     * by value alone.
     */
    private static final int REQUEST_CODE_COLOR_PICKER_DIALOG = 10;
    private static final int REQUEST_CODE_TEXT_DIALOG = 11;
    private static final int REQUEST_CODE_TEXT_COLOR_PICKER_DIALOG = 12;
    private static final int REQUEST_CODE_BACKGROUND_COLOR_PICKER_DIALOG = 13;
    private static final int REQUEST_CODE_IMPORT_IMAGE = 14;
    private static final int REQUEST_CODE_EDIT_TEXT_DIALOG = 15;
    private static final int REQUEST_CODE_APP_PERMISSION = 16;
    /**
     * Permission codes come back through onRequestPermissionsResult. Each source (the import
     * button and the Uri argument) has one code for the first request and one for the retry after
     * a denial. That lets the handler choose the right snack bar and the action to resume.
     */
    private static final int REQUEST_PERMISSION_READ_STORAGE_IMPORT_IMAGE = 101;
    private static final int REQUEST_DENIED_PERMISSION_READ_STORAGE_IMPORT_IMAGE = 102;
    private static final int REQUEST_PERMISSION_READ_STORAGE_URI = 103;
    private static final int REQUEST_DENIED_PERMISSION_READ_STORAGE_URI = 104;
    /**
     * Only newInstance(Uri) sets it. onResume consumes it, or a granted permission result does, so
     * the Uri image is offered once and not on every resume.
     */
    private boolean shouldDrawUri;

    /**
     * Creates a fragment with no arguments. onCreate then starts a new white Drawing with a random
     * UUID id.
     */
    public static Fragment newInstance() {
        return new DrawingFragment();
    }

    /**
     * Reopens a saved drawing. onCreate fetches it from DrawingLab by this id, and onCreateView
     * decodes its bitmap in the background.
     */
    public static Fragment newInstance(String drawingId) {
        DrawingFragment fragment = new DrawingFragment();
        Bundle args = new Bundle();
        args.putString(KEY_DRAWING_ID, drawingId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts a new drawing and places the image at uri on it. That happens once the fragment
     * resumes and read permission is held.
     */
    public static Fragment newInstance(Uri uri) {
        DrawingFragment fragment = new DrawingFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_IMAGE_URI, uri);
        fragment.setArguments(args);
        fragment.shouldDrawUri = true;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Uri argument, or no argument bundle at all, leads to a fresh Drawing. Only a bundle
        // without a Uri is treated as reopening a drawing by id.
        if (getArguments() != null && getArguments().getParcelable(KEY_IMAGE_URI) == null) {
            if (getArguments().getString(KEY_DRAWING_ID) != null) {
                mDrawing = DrawingLab.get().getDrawingById(getArguments().getString(KEY_DRAWING_ID));
            }
        } else {
            // A new drawing is named "Drawing" and gets a white background, the current date and a
            // random UUID as its id. It is stored only when onPause finds the canvas non-empty.
            mDrawing = new Drawing();
            mDrawing.setName("Drawing");
            mDrawing.setBackgroundColor(Color.WHITE);
            mDrawing.setDate(new Date());
            mDrawing.setId(UUID.randomUUID().toString());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_drawing, container, false);

        int defaultColor = Color.BLACK;

        mRootView = view.findViewById(R.id.root_view);
        mDrawingView = view.findViewById(R.id.drawing_view);
        mDrawingView.setDrawingHistoryCallbacks(this); // set this fragment as callback listener
        // Brushes start black, matching the colour swatch set further down.
        mDrawingView.setBrushColor(defaultColor);
        mDrawingView.setBackgroundColor(mDrawing.getBackgroundColor());
        // Only a reopened drawing has a file to load. It is decoded off the main thread, and
        // onPostExecute hands it to DrawingView on the main thread.
        if (getArguments() != null && getArguments().getString(KEY_DRAWING_ID) != null) {
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inMutable asks BitmapFactory for a bitmap that can be drawn on, which a
                    // Canvas needs to paint into it.
                    options.inMutable = true;
                    return BitmapFactory.decodeFile(mDrawing.getDrawingFile().getPath(), options);
                }

                @Override
                protected void onPostExecute(Bitmap canvasBitmap) {
                    super.onPostExecute(canvasBitmap);
                    // decodeFile returns null when the file is missing or cannot be decoded. In
                    // that case the canvas is left as it was.
                    if (canvasBitmap != null) {
                        mDrawingView.setCanvasBitmap(canvasBitmap);
                        mDrawingView.invalidate();
                    }
                }
            }.execute();
        }
        // Starting a stroke hides the size seek bar so it does not cover the canvas while drawing.
        mDrawingView.setOnDrawListener(new DrawingView.OnDrawListener() {

            private boolean mUriDrawn = false;

            @Override
            public void onDrawStarted() {
                mSeekBarParent.setVisibility(View.GONE);
            }
        });

        mPreView = view.findViewById(R.id.brush_size_preview);

        mBrushBar = view.findViewById(R.id.brush_bar);

        mColorView = view.findViewById(R.id.color);
        mColorView.setFillColor(defaultColor);
        mColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPickerDialog(REQUEST_CODE_COLOR_PICKER_DIALOG, mDrawingView.getBrushColor());
            }
        });

        mPencilView = view.findViewById(R.id.pencil);
        mPencilView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each brush button follows the same steps. It switches the DrawingView brush
                // type, highlights its own icon, remembers the type for the seek bar, loads that
                // brush's stored size into the seek bar, shows the bar and sets the preview.
                mDrawingView.getBrush().setBrushType(BrushPath.BrushType.Pencil);
                setSelectedBackground(mPencilView);
                mSelectedBrushType = BrushPath.BrushType.Pencil;
                // The stored size is cast to int for the seek bar, which drops any fraction; a
                // size of 12.7 shows as 12.
                mSeekBar.setProgress((int) mDrawingView.getBrush().getPencilSize());
                mSeekBarParent.setVisibility(View.VISIBLE);
                mPreView.setType(BrushPath.BrushType.Pencil, mDrawingView.getBrushColor());
            }
        });

        mHighlighterView = view.findViewById(R.id.highlighter);
        mHighlighterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawingView.getBrush().setBrushType(BrushPath.BrushType.Highlighter);
                setSelectedBackground(mHighlighterView);
                mSelectedBrushType = BrushPath.BrushType.Highlighter;
                mSeekBar.setProgress((int) mDrawingView.getBrush().getHighlighterSize());
                mSeekBarParent.setVisibility(View.VISIBLE);
                mPreView.setType(BrushPath.BrushType.Highlighter, mDrawingView.getBrushColor());
            }
        });

        mAirBrushView = view.findViewById(R.id.air_brush);
        mAirBrushView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawingView.getBrush().setBrushType(BrushPath.BrushType.Air_Brush);
                setSelectedBackground(mAirBrushView);
                mSelectedBrushType = BrushPath.BrushType.Air_Brush;
                mSeekBarParent.setVisibility(View.VISIBLE);
                mSeekBar.setProgress((int) mDrawingView.getBrush().getAirBrushSize());
                mPreView.setType(BrushPath.BrushType.Air_Brush, mDrawingView.getBrushColor());
            }
        });

        mEraserView = view.findViewById(R.id.eraser);
        mEraserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawingView.getBrush().setBrushType(BrushPath.BrushType.ERASER);
                setSelectedBackground(mEraserView);
                mSelectedBrushType = BrushPath.BrushType.ERASER;
                mSeekBarParent.setVisibility(View.VISIBLE);
                mSeekBar.setProgress((int) mDrawingView.getBrush().getEraserSize());
                // The eraser's preview takes the canvas background colour, not the brush colour.
                mPreView.setType(BrushPath.BrushType.ERASER, mDrawingView.getBackgroundColor());
            }
        });

        mSeekBar = view.findViewById(R.id.brush_size_seek_bar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The preview is redrawn at every step for instant feedback. The brush size itself
                // changes only when the touch stops.
                mPreView.draw(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mPreView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The new size goes to whichever brush was last selected. If no case matches, no
                // brush size changes.
                switch (mSelectedBrushType) {
                    case BrushPath.BrushType.Pencil:
                        mDrawingView.getBrush().setPencilSize(seekBar.getProgress());
                        break;
                    case BrushPath.BrushType.Highlighter:
                        mDrawingView.getBrush().setHighlighterSize(seekBar.getProgress());
                        break;
                    case BrushPath.BrushType.Air_Brush:
                        mDrawingView.getBrush().setAirBrushSize(seekBar.getProgress());
                        break;
                    case BrushPath.BrushType.ERASER:
                        mDrawingView.getBrush().setEraserSize(mSeekBar.getProgress());
                        break;
                    default:
                        break;
                }
                mPreView.setVisibility(View.GONE);
            }
        });


        mBackgroundButton = view.findViewById(R.id.background_button);
        // The background button shows the drawing's stored background colour as its fill.
        mBackgroundButton.setBackgroundColor(mDrawing.getBackgroundColor());
        mBackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPickerDialog(REQUEST_CODE_BACKGROUND_COLOR_PICKER_DIALOG,
                        mDrawingView.getBackgroundColor());
            }
        });

        mImportImageButton = view.findViewById(R.id.import_image_button);
        mImportImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requestReadPermission returns true only when the permission is already held.
                // Otherwise the picker opens later from onRequestPermissionsResult, if the user
                // grants it.
                if (requestReadPermission(REQUEST_PERMISSION_READ_STORAGE_IMPORT_IMAGE,
                        REQUEST_DENIED_PERMISSION_READ_STORAGE_IMPORT_IMAGE,
                        Snackbar.LENGTH_LONG)) {
                    importImage();
                }
            }
        });

        mShareButton = view.findViewById(R.id.share);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // The drawing is asked for a PNG copy before its Uri is attached, so the receiving
                // app gets an image/png stream.
                shareIntent.setType("image/png");
                mDrawing.createPngCopyIfNotExist(getContext());
                shareIntent.putExtra(Intent.EXTRA_STREAM, mDrawing.getPngDrawingUri());
                startActivity(shareIntent);
            }
        });

        mToolBar = view.findViewById(R.id.tools_bar);

        mTextButton = view.findViewById(R.id.text);
        mTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextDialog(REQUEST_CODE_TEXT_DIALOG);

            }
        });

        mRedoButton = view.findViewById(R.id.redo);
        // Both history buttons start disabled. DrawingView enables them through
        // onUndoDrawingAvailable and onRedoDrawingAvailable.
        mRedoButton.setEnabled(false);
        mRedoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawingView.redo();
            }
        });

        mUndoButton = view.findViewById(R.id.undo);
        mUndoButton.setEnabled(false);
        mUndoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawingView.undo();
            }
        });

        mTextBar = view.findViewById(R.id.text_bar);
        mCancelTextButton = view.findViewById(R.id.cancel_text);
        mCancelTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelText();
            }
        });

        mTextColorButton = view.findViewById(R.id.text_color);
        mTextColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPickerDialog(REQUEST_CODE_TEXT_COLOR_PICKER_DIALOG, mTemText.getColor());
            }
        });

        mItalicButton = view.findViewById(R.id.italic);
        mItalicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the pending text's italic flag, then swaps the icon to show the new state.
                mTemText.setItalic(!mTemText.isItalic());
                if (mTemText.isItalic()) {
                    mItalicButton.setImageResource(R.drawable.ic_italic);
                } else {
                    mItalicButton.setImageResource(R.drawable.ic_italic_inactive);
                }
            }
        });

        mBoldButton = view.findViewById(R.id.bold);
        mBoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as italic, for bold.
                mTemText.setBold(!mTemText.isBold());
                if (mTemText.isBold()) {
                    mBoldButton.setImageResource(R.drawable.ic_bold);
                } else {
                    mBoldButton.setImageResource(R.drawable.ic_bold_inactive);
                }
            }
        });

        mEditTextButton = view.findViewById(R.id.edit_text);
        mEditTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edit result returns under its own code. onActivityResult then replaces the
                // text of the existing overlay rather than creating a new one.
                showTextDialog(REQUEST_CODE_EDIT_TEXT_DIALOG);
            }
        });

        mDrawTextButton = view.findViewById(R.id.draw_text);
        mDrawTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Committing draws the overlay into DrawingView, then removes the overlay view and
                // brings back the tool and brush bars.
                mDrawingView.drawText(mTemText);
                mRootView.removeView(mTemText);
                mTextBar.setVisibility(View.GONE);
                setMainBarsVisible();
            }
        });

        mImageBar = view.findViewById(R.id.image_bar);
        mCancelImageButton = view.findViewById(R.id.cancel_image);
        mCancelImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelImage();
            }
        });

        mDrawImageButton = view.findViewById(R.id.draw_image);
        mDrawImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same commit sequence as for text. mTemImage is cleared afterwards, so no image
                // remains pending.
                mDrawingView.drawImage(mTemImage);
                mRootView.removeView(mTemImage);
                mTemImage = null;
                mImageBar.setVisibility(View.GONE);
                setMainBarsVisible();
            }
        });

        mSeekBarParent = view.findViewById(R.id.seek_bar_parent);

        return view;
    }

    /**
     * The text comes back in onActivityResult under requestCode. One dialog serves both new
     * text and editing existing text.
     */
    private void showTextDialog(int requestCode) {
        TextDialog textDialog = TextDialog.newInstance("Text");
        textDialog.setTargetFragment(DrawingFragment.this, requestCode);
        textDialog.show(getFragmentManager(), TAG_TEXT_DIALOG);
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The flag is cleared before permission is requested. The pause and resume caused by the
        // permission dialog therefore does not ask a second time, and the answer lands in
        // onRequestPermissionsResult.
        if (shouldDrawUri) {
            shouldDrawUri = false;
            if (requestReadPermission(REQUEST_PERMISSION_READ_STORAGE_URI,
                    REQUEST_DENIED_PERMISSION_READ_STORAGE_URI,
                    Snackbar.LENGTH_INDEFINITE)) {
                // With the permission already held, the Uri from the arguments is placed at once.
                drawImage(getArguments().getParcelable(KEY_IMAGE_URI));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // An empty canvas is not saved, so opening and leaving a new drawing without changes
        // stores nothing. The background colour is copied into the record before save and
        // saveWithBackground receive the canvas bitmap. The record is then inserted or replaced
        // through DrawingLab.
        if (!mDrawingView.isEmpty()) {
            mDrawing.setBackgroundColor(mDrawingView.getBackgroundColor());
            mDrawing.save(mDrawingView.getCanvasBitmap());
            mDrawing.saveWithBackground(mDrawingView.getCanvasBitmap());
            DrawingLab.get().insertOrReplaceDrawing(mDrawing);
        }
    }

    /**
     * onActivityResult switches on requestCode to tell the pickers apart.
     */
    private void showColorPickerDialog(int requestCode, int color) {
        // The picker opens at the colour passed in, which is the current brush, text or background
        // colour.
        ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(color);
        colorPickerDialog.setTargetFragment(DrawingFragment.this, requestCode);
        colorPickerDialog.show(getFragmentManager(), TAG_COLOR_PICKER_DIALOG);
    }

    /**
     * Resets all four brush icons to the normal fill and then marks the chosen one, so exactly one
     * appears selected.
     */
    private void setSelectedBackground(CircleImageView selectedView) {
        mPencilView.setFillColorResource(R.color.icon_background);
        mHighlighterView.setFillColorResource(R.color.icon_background);
        mAirBrushView.setFillColorResource(R.color.icon_background);
        mEraserView.setFillColorResource(R.color.icon_background);
        selectedView.setFillColorResource(R.color.icon_selected_background);
    }

    @Override
    public void onUndoDrawingAvailable(boolean availability) {
        // DrawingView calls this through DrawingHistory.Callbacks. The icon is swapped along with
        // the enabled state so the button also looks inactive.
        mUndoButton.setEnabled(availability);
        if (availability) {
            mUndoButton.setImageResource(R.drawable.ic_undo);
        } else {
            mUndoButton.setImageResource(R.drawable.ic_undo_inactive);
        }
    }

    @Override
    public void onRedoDrawingAvailable(boolean availability) {
        mRedoButton.setEnabled(availability);
        if (availability) {
            mRedoButton.setImageResource(R.drawable.ic_redo);
        } else {
            mRedoButton.setImageResource(R.drawable.ic_redo_inactive);
        }
    }

    /**
     * @param snackbarLength    display time for the permission needed snack bar
     * @return true if the permission is granted
     */
    private boolean requestReadPermission(int requestCode, final int deniedRequestCode,
                                          int snackbarLength) {
        Log.d(TAG, "requestReadPermission is called");
        // There are three outcomes. If the permission is held, the method returns true at once. If
        // it was denied before and a rationale is suggested, a snack bar appears whose OK retries
        // under deniedRequestCode. Otherwise the system dialog is shown under requestCode. Both of
        // the last two return false, and the answer arrives later in onRequestPermissionsResult.
        int permissionResult = ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionResult == PackageManager.PERMISSION_DENIED) {
            // Android returns true here when the user has denied the permission before without
            // choosing not to be asked again.
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Snackbar.make(getView().findViewById(R.id.coordinatorLayout),
                        R.string.request_import_photos_permission,
                        snackbarLength)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Request the permission again.
                                String[] permissions = {
                                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                                };
                                requestPermissions(permissions, deniedRequestCode);
                            }
                        }).setActionTextColor(Color.YELLOW)
                        .show();
            } else {
                String[] permissions = {
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                };
                requestPermissions(permissions, requestCode);
            }
        } else {
            // permission is granted
            return true;
        }
        return false;
    }

    /**
     * Handles the answer to a first request. A grant returns true so the caller carries on. A
     * denial shows a snack bar whose OK either asks again under deniedRequestCode, or opens the
     * app's settings page, whose return is handled under REQUEST_CODE_APP_PERMISSION.
     */
    private boolean onRequestReadPermission(int[] grantResults,
                                            final int deniedRequestCode,
                                            int snackbarLength) {
        Log.d(TAG, "onRequestReadPermission is called");
        // Only one permission is requested, so the first entry is its result. A cancelled
        // request has none.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            Snackbar.make(getView().findViewById(R.id.coordinatorLayout),
                    R.string.request_import_photos_permission,
                    snackbarLength)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checked when OK is tapped. False after a denial means the user chose
                            // not to be asked again, so the system dialog will not appear and only
                            // the settings page can grant the permission.
                            if (shouldShowRequestPermissionRationale(
                                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                String[] permissions = {
                                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                                };
                                requestPermissions(permissions, deniedRequestCode);
                            } else {
                                Utilities.openAppInSettings(DrawingFragment.this,
                                        REQUEST_CODE_APP_PERMISSION);
                            }
                        }
                    }).setActionTextColor(Color.YELLOW)
                    .show();
            return false;
        }
    }

    /**
     * Handles the answer to a retry. A grant returns true. A denial shows the retry snack bar
     * again only while a rationale is still suggested. Otherwise it returns false with no snack
     * bar.
     */
    public boolean onRequestDeniedPermission(int[] grantResults,
                                             final int deniedRequestCode,
                                             int snackbarLength) {
        Log.d(TAG, "onRequestDeniedPermission is called");
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Snackbar.make(getView().findViewById(R.id.coordinatorLayout),
                        R.string.request_import_photos_permission,
                        snackbarLength)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String[] permissions = {
                                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                                };
                                requestPermissions(permissions, deniedRequestCode);
                            }
                        }).setActionTextColor(Color.YELLOW)
                        .show();
            }
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Each code resumes the action that was waiting on the permission: the import codes open
        // the image picker, and the Uri codes place the image from the arguments. Any other code
        // is ignored.
        switch (requestCode) {
            case REQUEST_PERMISSION_READ_STORAGE_IMPORT_IMAGE:
                if (onRequestReadPermission(grantResults,
                        REQUEST_DENIED_PERMISSION_READ_STORAGE_IMPORT_IMAGE, Snackbar.LENGTH_LONG)) {
                    importImage();
                }
                break;
            case REQUEST_DENIED_PERMISSION_READ_STORAGE_IMPORT_IMAGE:
                if (onRequestDeniedPermission(grantResults,
                        REQUEST_DENIED_PERMISSION_READ_STORAGE_IMPORT_IMAGE, Snackbar.LENGTH_LONG)) {
                    importImage();
                }
                break;
            case REQUEST_PERMISSION_READ_STORAGE_URI:
                if (onRequestReadPermission(grantResults,
                        REQUEST_DENIED_PERMISSION_READ_STORAGE_URI, Snackbar.LENGTH_INDEFINITE)) {
                    drawImage(getArguments().getParcelable(KEY_IMAGE_URI));
                    shouldDrawUri = false;
                }
                break;
            case REQUEST_DENIED_PERMISSION_READ_STORAGE_URI:
                if (onRequestDeniedPermission(grantResults,
                        REQUEST_DENIED_PERMISSION_READ_STORAGE_URI, Snackbar.LENGTH_LONG)) {
                    drawImage(getArguments().getParcelable(KEY_IMAGE_URI));
                    shouldDrawUri = false;
                }
                break;
        }
    }

    private void importImage() {
        // ACTION_PICK on the external images collection lets the user choose a photo. Its content
        // Uri comes back in onActivityResult under REQUEST_CODE_IMPORT_IMAGE.
        Intent i = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, REQUEST_CODE_IMPORT_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each case matches the dialog or activity that produced the result. The colour cases read
        // EXTRA_COLOR with 0 as the fallback, which as a colour int is fully transparent.
        switch (requestCode) {
            case REQUEST_CODE_COLOR_PICKER_DIALOG:
                int chosenColor = data.getIntExtra(ColorPickerDialog.EXTRA_COLOR, 0);
                mDrawingView.setBrushColor(chosenColor);
                mColorView.setFillColor(chosenColor);
                // While the eraser is selected, a new brush colour does not tint the size preview,
                // which keeps the background colour the eraser paints with.
                if (mSelectedBrushType == BrushPath.BrushType.ERASER) {
                    mPreView.setColor(mDrawingView.getBackgroundColor());
                } else {
                    mPreView.setColor(chosenColor);
                }
                break;
            case REQUEST_CODE_TEXT_DIALOG:
                String text = data.getExtras().getString(TextDialog.EXTRA_TEXT);

                // DrawingView builds the Text view. It is added over the canvas with the canvas's
                // layout params so it covers the same area. The text bar is then brought in front,
                // because the newly added view would otherwise sit on top of it.
                mTemText = mDrawingView.getText(text);

                mRootView.addView(mTemText);
                mTemText.setLayoutParams(mDrawingView.getLayoutParams());
                mRootView.bringChildToFront(mTextBar);
                mTextBar.setVisibility(View.VISIBLE);
                // The new text starts in the current brush colour, and the text colour button
                // shows that colour.
                mTextColorButton.setBackgroundColor(mDrawingView.getBrush().getBrushColor());
                mTemText.setColor(mDrawingView.getBrush().getBrushColor());
                setMainBarsInvisible();
                break;
            case REQUEST_CODE_TEXT_COLOR_PICKER_DIALOG:
                int color = data.getIntExtra(ColorPickerDialog.EXTRA_COLOR, 0);
                mTextColorButton.setBackgroundColor(color);
                // Only the pending overlay changes colour; the brush colour stays as it was.
                mTemText.setColor(color);
                break;
            case REQUEST_CODE_BACKGROUND_COLOR_PICKER_DIALOG:
                color = data.getIntExtra(ColorPickerDialog.EXTRA_COLOR, 0);
                mDrawingView.setBackgroundColor(color);
                mBackgroundButton.setBackgroundColor(color);
                // Marks the canvas as non-empty so that onPause saves a drawing whose only change
                // is its background.
                mDrawingView.setEmpty(false);
                break;
            case REQUEST_CODE_IMPORT_IMAGE:
                // A cancelled picker returns a result code other than RESULT_OK, and then nothing
                // is placed.
                if (Activity.RESULT_OK == resultCode) {
                    drawImage(data.getData());
                }
                break;
            case REQUEST_CODE_EDIT_TEXT_DIALOG:
                // Replaces the string of the overlay already on screen; its colour and style are
                // kept.
                mTemText.setText(data.getStringExtra(TextDialog.EXTRA_TEXT));
                break;
            case REQUEST_CODE_APP_PERMISSION:
                // upon coming back from the settings page
                int permissionResult = ContextCompat.checkSelfPermission(getContext(),
                        android.Manifest.permission.READ_EXTERNAL_STORAGE);
                // Any result other than denied counts as granted. The arguments decide what to
                // resume: with a Uri argument the image is placed, otherwise the picker opens
                // again.
                if (permissionResult != PackageManager.PERMISSION_DENIED) {
                    if (getArguments() != null && getArguments().getParcelable(KEY_IMAGE_URI) != null) {
                        drawImage(getArguments().getParcelable(KEY_IMAGE_URI));
                    } else {
                        importImage();
                    }
                }
                break;
        }
    }

    /**
     * Builds the image overlay from the Uri, adds it to the root view and switches the screen to
     * the image bar, hiding the tool, brush and size bars.
     */
    private void drawImage(Uri imageUri) {
        mTemImage = new Image(getContext(), imageUri);
        // An image that could not be loaded is not placed, since there is nothing to show.
        if (mTemImage.isEmpty()) {
            mTemImage = null;
            return;
        }
        mRootView.addView(mTemImage);
        setMainBarsInvisible();
        // The bar is brought to the front after the image is added, since the newly added overlay
        // would otherwise cover its buttons.
        mRootView.bringChildToFront(mImageBar);
        mImageBar.setVisibility(View.VISIBLE);
    }

    /**
     * Does not reopen the size seek bar. That bar only appears when a brush button is tapped.
     */
    private void setMainBarsVisible() {
        mToolBar.setVisibility(View.VISIBLE);
        mBrushBar.setVisibility(View.VISIBLE);
    }

    /**
     * Also hides the size seek bar, so it cannot float over a pending overlay.
     */
    private void setMainBarsInvisible() {
        mToolBar.setVisibility(View.GONE);
        mBrushBar.setVisibility(View.GONE);
        mSeekBarParent.setVisibility(View.GONE);
    }

    /**
     * Discards the pending image without drawing it and brings back the main bars.
     */
    private void cancelImage() {
        mRootView.removeView(mTemImage);
        mTemImage = null;
        mImageBar.setVisibility(View.GONE);
        setMainBarsVisible();
    }

    /**
     * Discards the pending text without drawing it and brings back the main bars.
     */
    private void cancelText() {
        mRootView.removeView(mTemText);
        mTemText = null;
        mTextBar.setVisibility(View.GONE);
        setMainBarsVisible();
    }

    /**
     * handle back press in {@link DrawingFragment}
     *
     * @return true if the back press was handled by cancelling a pending text or image.
     */
    public boolean onBackPressed() {
        // Cancels whichever overlay's bar is showing, checking text first. Returning false leaves
        // the back press to the caller.
        if (mTextBar.getVisibility() == View.VISIBLE) {
            cancelText();
        } else if (mImageBar.getVisibility() == View.VISIBLE) {
            cancelImage();
        } else {
            return false;
        }
        return true;
    }
}
