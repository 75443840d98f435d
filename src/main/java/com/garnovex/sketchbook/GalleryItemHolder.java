/*
 * Grid cell holder that sizes its cell from the real screen size and the column count, then uses
 * Picasso to load the drawing file into its ImageView at half the cell size. bindDrawing
 * recomputes the size whenever the orientation changes. For a drawing flagged as replaced it skips
 * Picasso's memory cache once and then clears the flag.
 */
package com.garnovex.sketchbook;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garnovex.sketchbook.database.Drawing;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

public class GalleryItemHolder extends FlexibleViewHolder{

    private static final String TAG = "GalleryItemHolder";

    private ImageView mImageView;
    /**
     * Starts at 0, which is neither the portrait nor the landscape constant, so the first
     * bindDrawing always recomputes the layout.
     */
    private int mOrientation;

    private final boolean isPhone;

    public GalleryItemHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter);

        mImageView = view.findViewById(R.id.image_view);
        updateLayoutParams();

        isPhone = view.getContext().getResources().getBoolean(R.bool.isPhone);
    }

    public void bindDrawing(Drawing drawing) {

        int currentOrientation = getContentView().getContext().getResources().getConfiguration().orientation;

        if (mOrientation != currentOrientation) {
            mOrientation = currentOrientation;
            updateLayoutParams();
        }

        getContentView().setBackgroundColor(drawing.getBackgroundColor());

        // A replaced drawing is loaded with NO_CACHE, so Picasso reads the file instead of a
        // cached bitmap; after setReplaced(false), later binds use the cache again.
        if (drawing.isReplaced()) {

            Log.d(TAG, "Drawing " + drawing.getId() + " loaded from the storage ");

            Picasso.with(getContentView().getContext())
                    .load(drawing.getDrawingFile())
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .resize(getContentView().getLayoutParams().width / 2, getContentView().getLayoutParams().height / 2)
                    .into(mImageView);

            drawing.setReplaced(false);

        } else {

            Log.d(TAG, "Drawing " + drawing.getId() + " can be loaded from cash ");

            Picasso.with(getContentView().getContext())
                    .load(drawing.getDrawingFile())
                    .resize(getContentView().getLayoutParams().width / 2, getContentView().getLayoutParams().height / 2)
                    .into(mImageView);
        }

    }

    /**
     * Cell width is screen width divided by the column count: 1080x1920 with 3 columns gives 360.
     * Portrait phones and landscape tablets get height 1920/3 = 640; in other cases height is
     * width times screen width over height, 360*1080/1920 = 202.
     */
    private void updateLayoutParams() {
        Point screenSize = new Point();
        ((WindowManager)getContentView().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRealSize(screenSize);

        int galleryColsCount = getContentView().getContext().getResources().getInteger(R.integer.galley_cols_count);

        int width = screenSize.x / galleryColsCount;
        int height;

        if ((mOrientation == Configuration.ORIENTATION_PORTRAIT && isPhone)
                || (mOrientation == Configuration.ORIENTATION_LANDSCAPE && !isPhone) ) {
            height = screenSize.y / galleryColsCount;
        } else {
            height = (int)(((double)screenSize.x / screenSize.y) * width);
        }

        getContentView().setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }
}
