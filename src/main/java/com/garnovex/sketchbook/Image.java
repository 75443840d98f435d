/*
 * Zoomable view that shows a bitmap loaded from a URI, shrunk to fit the view and drawn scaled by
 * the zoom factor. The constructor blocks until loading ends, and isEmpty tells callers whether
 * the load failed. onSizeChanged replaces mBitmap with a fitted copy, which onDraw, the content
 * size methods and getDrawing then read.
 */
package com.garnovex.sketchbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;

import com.squareup.picasso.Picasso;

import java.io.IOException;

public class Image extends ZoomableView{

    private static final String TAG = "Image";

    private Bitmap mBitmap;

    public Image(Context context, final Uri uri) {
        super(context);

        // Picasso's blocking get() may not run on the main thread, so it runs on a worker thread.
        // join() then makes the constructor wait for it. On an IOException or an interrupt,
        // mBitmap stays null and isEmpty returns true.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mBitmap = Picasso.with(getContext()).load(uri).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only shrinks, keeping the aspect ratio; smaller bitmaps stay as they are. With both
        // sides too large, the smaller ratio wins: a 2000x1000 bitmap in a 1000x800 view has
        // ratios 0.5 and 0.8, so it is scaled by 0.5 to 1000x500. Each call scales the bitmap
        // already stored.
        if (mBitmap.getWidth() > w && mBitmap.getHeight() > h) {
            double widthRatio = (double) w / mBitmap.getWidth();
            double heightRatio = (double) h / mBitmap.getHeight();

            if (widthRatio > heightRatio)
                mBitmap = Utilities.resizeBitmap(mBitmap, (int) (mBitmap.getWidth() * heightRatio), (int) (mBitmap.getHeight() * heightRatio));
            else
                mBitmap = Utilities.resizeBitmap(mBitmap, (int)(mBitmap.getWidth()*widthRatio), (int)(mBitmap.getHeight()*widthRatio));
        } else if (mBitmap.getHeight() > h) {
            double heightRatio = (double) h / mBitmap.getHeight();
            mBitmap = Utilities.resizeBitmap(mBitmap, (int) (mBitmap.getWidth() * heightRatio), (int) (mBitmap.getHeight() * heightRatio));
        } else if (mBitmap.getWidth() > w) {
            double widthRatio = (double) w / mBitmap.getWidth();
            mBitmap = Utilities.resizeBitmap(mBitmap, (int)(mBitmap.getWidth()*widthRatio), (int)(mBitmap.getHeight()*widthRatio));
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Scaling the canvas instead of the bitmap leaves mBitmap at its fitted size, so zoom
        // changes only how it is drawn.
        canvas.scale(getScaleFactor(), getScaleFactor());
        canvas.drawBitmap(mBitmap, 0 ,0 , null);
    }

    @Override
    protected int getContentWidth() {
        // Reports the zoomed size: a 400 px wide bitmap at scale 1.5 gives 600.
        return (int) (mBitmap.getWidth() * getScaleFactor());
    }

    @Override
    protected int getContentHeight() {
        return (int) (mBitmap.getHeight() * getScaleFactor());
    }

    public boolean isEmpty() {
        return mBitmap == null;
    }

    /**
     * Builds a DrawingBitmap from drawingBitmap with bounds set around the current translation.
     * radius is the scaled diagonal, so a 300x400 bitmap at scale 2 gives 500*2 = 1000. Left and
     * top are the translation minus the scaled width and height; right and bottom are the
     * translation plus radius.
     */
    public DrawingBitmap getDrawing(Bitmap drawingBitmap) {
        Log.d(TAG, "" + (-getAngle()));

        int radius = (int) (Math.sqrt(Math.pow(mBitmap.getWidth(), 2) + Math.pow(mBitmap.getHeight(), 2)) * getScaleFactor());

        DrawingBitmap drawing = null;

        // Branches on the quadrant of the negated angle: [0,90), [90,180), [180,270), then
        // anything else. Each branch computes the bounds in the same way, so the branch chosen
        // changes only the log message.
        if (-getAngle() < 90 && -getAngle() >= 0) {
            Log.d(TAG,"1st quadrant");
            drawing = new DrawingBitmap(drawingBitmap, (int) (getXTranslation() - mBitmap.getWidth() * getScaleFactor()), (int) (getYTranslation() - mBitmap.getHeight() * getScaleFactor()), getXTranslation() + radius, getYTranslation() + radius);
        }
        else if (-getAngle() < 180 && -getAngle() >= 90) {
            Log.d(TAG,"2nd Quadrant");
            drawing = new DrawingBitmap(drawingBitmap, (int) (getXTranslation() - mBitmap.getWidth() * getScaleFactor()), (int) (getYTranslation() - mBitmap.getHeight() * getScaleFactor()), getXTranslation() + radius, getYTranslation() + radius);
        }
        else if (-getAngle() < 270 && -getAngle() >= 180) {
            Log.d(TAG,"3rd quadrant");
            drawing = new DrawingBitmap(drawingBitmap, (int) (getXTranslation() - mBitmap.getWidth() * getScaleFactor()), (int) (getYTranslation() - mBitmap.getHeight() * getScaleFactor()), getXTranslation() + radius, getYTranslation() + radius);
        }
        else {
            Log.d(TAG,"4th quadrant");
            drawing = new DrawingBitmap(drawingBitmap, (int) (getXTranslation() - mBitmap.getWidth() * getScaleFactor()), (int) (getYTranslation() - mBitmap.getHeight() * getScaleFactor()), getXTranslation() + radius, getYTranslation() + radius);
        }


        return drawing;
    }
}
