/*
 * Records one stroke and draws it with the current brush type. Pencil, highlighter and eraser
 * build a Path through moveTo and lineTo, and draw(Canvas, boolean) renders that path. The air
 * brush instead stamps a resized bitmap along each segment, on background threads, straight into
 * the canvas. Every point widens a min/max box, which getDrawing pads and crops into a
 * DrawingBitmap. setBrushType rebuilds the shared Paint from the color, that type's size and the
 * scale factor, and setBrushColor and setScaleFactor both go through it.
 */
package com.garnovex.sketchbook;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.Log;

public class BrushPath {
    private static final String TAG = "BrushPath";
    /**
     * Integer brush kinds. setBrushType switches on these values, and a value matching none of
     * them leaves the Paint as it was.
     */
    public static class BrushType{
        public static final int Pencil = 0;
        public static final int Highlighter = 2;
        public static final int Air_Brush = 3;
        public static final int ERASER = 4;
    }
    private int mBrushType;
    private Path mTempPath;
    private Paint mPaint;
    private Resources mResources;
    private Bitmap mBitmap;
    private float mLastY;
    private float mLastX;
    private int mColor;
    /**
     * Holds the pixel size from whichever size setter ran last; setBrushType reruns the current
     * type's setter so that it matches that type.
     */
    private float mBrushSize;
    /**
     * True after construction or reset until the next moveTo or lineTo.
     */
    private boolean mEmpty;
    /**
     * mMinX, mMinY, mMaxX and mMaxY bound every point of the current stroke, before getDrawing
     * pads them.
     */
    private float mMinX;
    private float mMinY;
    private float mHighlighterSize;
    private float mMaxX;
    private float mMaxY;
    private float mAirBrushSize;
    private float mPencilSize;
    private float mEraserSize;
    private int mEraserColor;
    /**
     * Multiplies every brush size; it is 1 until setScaleFactor changes it.
     */
    private float mScaleFactor;

    public BrushPath(Resources res){
        mScaleFactor = 1;
        mEmpty = true;
        mResources = res;
        mPaint = new Paint(Paint.DITHER_FLAG);
        mTempPath = new Path();
        // Each size starts at 25, so 25/100 = 0.25 is passed to lerp between that brush's min and
        // max dimension. setAirBrushSize also decodes the air brush bitmap here, since mBitmap is
        // still null. The Paint gets no style or color until setBrushType runs.
        setPencilSize(25);
        setHighlighterSize(25);
        setAirBrushSize(25);
        setEraserSize(25);
    }

    public void moveTo(final Canvas canvas, float x, float y){
        mEmpty = false;
        // The last point is set before the air brush's stamping thread starts, so it stamps once
        // here rather than from the previous stroke's end.
        mLastX = x;
        mLastY = y;
        // Path brushes get a one-pixel diagonal segment, so a stroke of a single point still has a
        // length to draw. The air brush stamps once instead, because lastX and lastY equal x and
        // y.
        if (mBrushType == BrushType.Pencil || mBrushType == BrushType.Highlighter || mBrushType == BrushType.ERASER){
            mTempPath.moveTo(x,y);
            mTempPath.lineTo(x +1, y +1);
        } else {
            draw(canvas,x, y);
        }
        // The bounding box restarts at the first point of each stroke.
        mMaxX = x;
        mMinX = x;
        mMaxY = y;
        mMinY = y;
    }

    public void lineTo(final Canvas canvas, final float x, final float y){
        mEmpty = false;
        if (mBrushType == BrushType.Pencil || mBrushType == BrushType.Highlighter || mBrushType == BrushType.ERASER){
            mTempPath.lineTo(x, y);
        }else {
            draw(canvas,x,y);
        }
        // An else-if is enough because min <= max holds after moveTo, so a value below the minimum
        // cannot also be above the maximum.
        if (x < mMinX) {
            mMinX = x;
        }else if (x > mMaxX){
            mMaxX = x;
        }
        if (y < mMinY){
            mMinY = y;
        }else if (y > mMaxY){
            mMaxY = y;
        }
    }

    /**
     * With drawn true, the eraser paints its path in CLEAR mode so the covered pixels become
     * transparent, then restores the plain xfermode and the eraser color. With drawn false, the
     * eraser draws in mEraserColor like the other path brushes. The air brush draws nothing here,
     * since its stamps are already on the canvas.
     */
    public void draw(Canvas canvas,boolean drawn){
        if (drawn && mBrushType == BrushType.ERASER) {
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mPaint.setColor(Color.TRANSPARENT);
            canvas.drawPath(mTempPath, mPaint);
            mPaint.setXfermode(null);
            mPaint.setColor(mEraserColor);
        }else if (mBrushType == BrushType.Pencil || mBrushType == BrushType.Highlighter || mBrushType == BrushType.ERASER) {
            canvas.drawPath(mTempPath, mPaint);
        }
    }
    private void draw(final Canvas canvas, final float x, final float y){
        // Stamps the brush bitmap along the segment from the last point, on a background thread.
        // The segment's start is taken and the last point moved on the caller's thread, and the
        // threads stamp the canvas one at a time, so quick segments neither skip nor overlap.
        final float lastX = mLastX;
        final float lastY = mLastY;
        mLastX = x;
        mLastY = y;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (canvas) {
                    final float dist = Utilities.dist(lastX,lastY,x,y);
                    // A zero-length segment, as from moveTo, stamps once centred on the point.
                    // Half the bitmap size comes from integer division.
                    if (lastX == x && lastY == y){
                        canvas.drawBitmap(mBitmap, x-mBitmap.getWidth()/2 , y-mBitmap.getHeight()/2,mPaint);
                    }else{
                        // Stamps every mBrushSize/10 pixels, lerping at i/dist. For example, size
                        // 40 on a 100-pixel segment stamps at 0, 4, ... 96, which is 25 stamps.
                        // The end point is stamped as the next segment's start.
                        for (float i = 0; i < dist; i+= (mBrushSize/10)) {
                            float _x = Utilities.lerp(lastX,x,i/dist);
                            float _y = Utilities.lerp(lastY,y,i/dist);
                            canvas.drawBitmap(mBitmap, _x -mBitmap.getWidth()/2  ,  _y-mBitmap.getHeight()/2,mPaint);
                        }
                    }
                }
            }
        });
        t.start();

    }
    /**
     * Goes through setBrushType because each type applies the color differently: a plain color for
     * the pencil, a tinting filter for the air brush and highlighter, and not at all for the
     * eraser.
     */
    public void setBrushColor(int color){
        this.mColor = color;
        setBrushType(mBrushType);
    }

    /**
     * Resets the Paint, restyles it for the type, and reruns that type's size setter. This keeps
     * mBrushSize, the stroke width and the air brush stamp in step with the current size and scale
     * factor. The air brush and highlighter decode their bitmap afresh, so resizing starts from
     * the full-size resource.
     */
    public void setBrushType(final int type){
        this.mBrushType = type;
        switch (this.mBrushType){
            case BrushType.Pencil:
                mPaint.reset();
                mPaint.setColor(mColor);
                mPaint.setDither(true);
                mPaint.setStrokeCap(Paint.Cap.ROUND);
                mPaint.setStrokeJoin(Paint.Join.ROUND);
                mPaint.setStyle(Paint.Style.STROKE);
                setPencilSize(mPencilSize);
                break;
            case BrushType.Air_Brush:
                mPaint.reset();
                // SRC_ATOP tints only where the stamp bitmap already has pixels, so the stamp
                // keeps its shape and alpha.
                mPaint.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_ATOP));
                mBitmap = BitmapFactory.decodeResource(mResources,R.drawable.brush_air);
                setAirBrushSize(mAirBrushSize);
                break;
            case BrushType.Highlighter:
                mPaint.reset();
                mBitmap  =BitmapFactory.decodeResource(mResources, R.drawable.brush_highlighter);
                // The highlighter's stroke is filled by tiling its texture and then tinted by the
                // color filter.
                mPaint.setShader(new BitmapShader(mBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                mPaint.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_ATOP));
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeJoin(Paint.Join.ROUND);
                mPaint.setStrokeCap(Paint.Cap.ROUND);
                setHighlighterSize(mHighlighterSize);
                break;
            case BrushType.ERASER:
                mPaint.reset();
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeJoin(Paint.Join.ROUND);
                mPaint.setStrokeCap(Paint.Cap.ROUND);
                mPaint.setColor(mEraserColor);
                setEraserSize(mEraserSize);
                break;
        }
    }
    /**
     * The bounding box is left alone because the next moveTo restarts it.
     */
    public void reset(){
        mTempPath.reset();
        mEmpty = true;
    }
    public int getBrushColor() {
        return mColor;
    }
    /**
     * Maps a 0..100 size to a pixel width between the pencil dimensions, times the scale factor;
     * for example, 50 passes 0.5 to lerp. It sets the Paint's stroke width whatever type is
     * active.
     */
    public void setPencilSize(float pencilSize){
        mPencilSize = pencilSize;
        mBrushSize = mScaleFactor * (Utilities.lerp(mResources.getDimension(R.dimen.pencil_min_stroke_size),mResources.getDimension(R.dimen.pencil_max_stroke_size) , pencilSize/100));
        mPaint.setStrokeWidth(mBrushSize);
    }
    /**
     * Resizes the current mBitmap to a square of the new size, truncated to int (24.7 becomes 24).
     * Repeated calls therefore start from the previous result; setBrushType decodes a fresh bitmap
     * before calling it.
     */
    public void setAirBrushSize(float airBrushSize) {
        if (mBitmap == null){
            mBitmap = BitmapFactory.decodeResource(mResources,R.drawable.brush_air);
        }
        mAirBrushSize = airBrushSize;
        mBrushSize = mScaleFactor * (Utilities.lerp(mResources.getDimension(R.dimen.air_brush_min_stroke_size),mResources.getDimension(R.dimen.air_brush_max_stroke_size) , airBrushSize/100));
        mBitmap = Utilities.resizeBitmap(mBitmap, (int) mBrushSize, (int) mBrushSize);
    }
    public void setHighlighterSize(float highlighterSize){
        mHighlighterSize = highlighterSize;
        mBrushSize = mScaleFactor * (Utilities.lerp(mResources.getDimension(R.dimen.highlighter_min_stroke_size),mResources.getDimension(R.dimen.highlighter_max_stroke_size) , highlighterSize/100));
        mPaint.setStrokeWidth(mBrushSize);
    }

    public float getPencilSize() {
        return mPencilSize;
    }

    public float getHighlighterSize() {
        return mHighlighterSize;
    }

    public float getAirBrushSize() {
        return mAirBrushSize;
    }

    public float getEraserSize() {
        return mEraserSize;
    }

    public void setEraserSize(float eraserSize){
        mEraserSize = eraserSize;
        mBrushSize = mScaleFactor * (Utilities.lerp(mResources.getDimension(R.dimen.eraser_min_stroke_size),mResources.getDimension(R.dimen.eraser_max_stroke_size) , mEraserSize/100));
        mPaint.setStrokeWidth(mBrushSize);
    }
    /**
     * Pads the box by the full stroke width, or by a whole stamp, on each side. For example, width
     * 10 and points spanning (50,60) to (120,80) give (40,50) to (130,90). The fields change in
     * place, so a second call on one stroke pads again.
     */
    public DrawingBitmap getDrawing(Bitmap bitmap) {
        if (mBrushType == BrushType.Pencil || mBrushType == BrushType.Highlighter || mBrushType == BrushType.ERASER) {
            mMinX -= mPaint.getStrokeWidth();
            mMinY -= mPaint.getStrokeWidth();
            mMaxX += mPaint.getStrokeWidth();
            mMaxY += mPaint.getStrokeWidth();
        }else {
            // The air brush stamps are centred on the points, but an odd or fractional stamp
            // position reaches past half a stamp, so a whole stamp is added on each side.
            mMinX -= mBitmap.getWidth();
            mMinY -= mBitmap.getHeight();
            mMaxX += mBitmap.getWidth();
            mMaxY += mBitmap.getHeight();
        }
        Log.i(TAG, "min is (" + mMinX + ", " + mMinY + "), max is ( " + mMaxX +", " + mMaxY + ")");
        // The int casts truncate toward zero. DrawingBitmap then clamps the box to the bitmap.
        return new DrawingBitmap(bitmap, (int)mMinX, (int)mMinY, (int)mMaxX, (int)mMaxY);
    }

    public boolean isEmpty() {
        return mEmpty;
    }

    /**
     * While another type is active only the field changes, and setBrushType applies it when the
     * eraser is chosen.
     */
    public void setEraserColor(int color) {
        this.mEraserColor = color;
        if(mBrushType == BrushType.ERASER){
            mPaint.setColor(mEraserColor);
        }
    }

    /**
     * Reapplies the current type so the new factor reaches mBrushSize, the stroke width and the
     * stamp; a factor of 2 doubles each size.
     */
    public void setScaleFactor(float scaleFactor) {
        this.mScaleFactor = scaleFactor;
        setBrushType(mBrushType);
    }
}
