/*
 * Shows one dab of a brush at the view's centre as a size preview. setType must come first: it
 * resets the Paint, applies the color for the type, and for the highlighter and air brush decodes
 * the source bitmap. draw then maps a 0..100 size to pixels between the same min/max dimensions
 * BrushPath uses and invalidates, and onDraw paints a round point or a centred stamp. setColor
 * reruns setType, which resets the stroke width and cap, so draw must be called again after it.
 */
package com.garnovex.sketchbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class BrushSizePreView extends View {
    private int mType;
    private Paint mPaint;
    /**
     * mOriginalBitmap keeps the full-size decoded image, and mBitmap holds the air brush copy
     * resized by draw.
     */
    private Bitmap mBitmap, mOriginalBitmap;

    public BrushSizePreView(Context context) {
        super(context);
        mPaint = new Paint();
    }

    public BrushSizePreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (mType) {
            case BrushPath.BrushType.Air_Brush:
                // mBitmap stays null until draw runs for the air brush.
                if (mBitmap != null) {
                    // Stacks ten identical stamps at the centre, so a partly transparent texture
                    // builds up darker, while an opaque one looks the same as a single stamp.
                    for (int i = 0; i < 10; i++) {
                        canvas.drawBitmap(mBitmap,
                                (getWidth() - mBitmap.getWidth()) / 2,
                                (getHeight() - mBitmap.getHeight()) / 2,
                                mPaint);
                    }
                }
                break;
            case BrushPath.BrushType.ERASER:
            case BrushPath.BrushType.Pencil:
                // With the round cap set in draw, the point shows as a disc whose diameter is the
                // stroke width.
                canvas.drawPoint(getWidth() / 2, getHeight() / 2, mPaint);
                break;
            case BrushPath.BrushType.Highlighter:
                canvas.drawPoint(getWidth() / 2, getHeight() / 2, mPaint);
                break;
        }
    }

    /**
     * Uses percentageSize/100 as the lerp fraction, so 25 lands a quarter of the way from min to
     * max. No scale factor is applied here. The air brush resizes from mOriginalBitmap, so
     * repeated changes do not compound; that needs a prior setType.
     */
    public void draw(float percentageSize) {
        switch (mType) {
            case BrushPath.BrushType.Pencil:
                mPaint.setStrokeCap(Paint.Cap.ROUND);
                mPaint.setStrokeWidth(Utilities.lerp(getResources().getDimension(R.dimen.pencil_min_stroke_size), getResources().getDimension(R.dimen.pencil_max_stroke_size), percentageSize / 100));
                break;
            case BrushPath.BrushType.Air_Brush:
                float size = Utilities.lerp(getResources().getDimension(R.dimen.air_brush_min_stroke_size), getResources().getDimension(R.dimen.air_brush_max_stroke_size), percentageSize / 100);
                mBitmap = Utilities.resizeBitmap(mOriginalBitmap, (int) size, (int) size);
                break;
            case BrushPath.BrushType.Highlighter:
                mPaint.setStrokeCap(Paint.Cap.ROUND);
                mPaint.setStrokeWidth(Utilities.lerp(getResources().getDimension(R.dimen.highlighter_min_stroke_size), getResources().getDimension(R.dimen.highlighter_max_stroke_size), percentageSize / 100));
                break;
            case BrushPath.BrushType.ERASER:
                mPaint.setStrokeCap(Paint.Cap.ROUND);
                mPaint.setStrokeWidth(Utilities.lerp(getContext().getResources().getDimension(R.dimen.eraser_min_stroke_size), getContext().getResources().getDimension(R.dimen.eraser_max_stroke_size), percentageSize / 100));
        }
        invalidate();
    }

    public void setType(int type, int color) {
        this.mType = type;
        // The reset drops the previous type's filter, shader and width before the new type's color
        // is applied.
        mPaint.reset();
        switch (mType) {
            case BrushPath.BrushType.Pencil:
                mPaint.setColor(color);
                break;
            case BrushPath.BrushType.Highlighter:
                mOriginalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.brush_highlighter);
                mPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
                mPaint.setShader(new BitmapShader(mOriginalBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                break;
            case BrushPath.BrushType.Air_Brush:
                mOriginalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.brush_air);
                mPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
                break;
            case BrushPath.BrushType.ERASER:
                mPaint.setColor(color);
                break;
        }
    }

    public void setColor(int color){
        setType(mType, color);
    }
}
