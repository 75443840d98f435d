/*
 * Crops a bitmap to a rectangle and keeps the rectangle's edges, clamping left and top at zero and
 * right and bottom at the bitmap's size. For example, (-5,10,300,50) on a 200-wide bitmap gives
 * left 0 and right 200. The first constructor crops a new bitmap with another's edges.
 */
package com.garnovex.sketchbook;

import android.graphics.Bitmap;

public class DrawingBitmap {
    private Bitmap mBitmap;
    private int top, left, right, bottom;

    public DrawingBitmap(DrawingBitmap drawingBitmap, Bitmap bitmap){
        this(bitmap, drawingBitmap.getLeft(), drawingBitmap.getTop(), drawingBitmap.getRight(), drawingBitmap.getBottom());
    }
    public DrawingBitmap(Bitmap bitmap, int xi, int yi, int xf, int yf){
        left = xi < 0 ?  0 : xi;
        top = yi < 0 ? 0 : yi;
        right = xf > bitmap.getWidth() ? bitmap.getWidth() : xf;
        bottom = yf > bitmap.getHeight() ? bitmap.getHeight() : yf;
        // A rectangle with no area left after clamping gives a width or height of zero or less,
        // which createBitmap rejects.
        mBitmap = Bitmap.createBitmap(bitmap,  left, top, right - left, bottom - top);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getTop(){
        return top;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}
