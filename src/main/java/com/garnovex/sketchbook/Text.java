/*
 * Shows a movable, zoomable, rotatable block of text on top of the sketch, drawn with one Paint
 * whose size, colour and typeface the setters change. ZoomableView applies translation and
 * rotation before onDraw lays out the lines, and scale() keeps the paint size tied to the
 * cumulative zoom. getDrawing turns the current position, size and angle into a rectangle over a
 * background bitmap, picked by the quadrant of the angle.
 */
package com.garnovex.sketchbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

public class Text extends ZoomableView{

    private static final String TAG = "Text";

    /**
     * Raw text, possibly with newline characters; every measurement and draw call reads it
     * directly.
     */
    private String mText;
    private Paint mPaint;
    /**
     * Pixel size from the default_text_size dimension; scale() always multiplies this base rather
     * than the current paint size.
     */
    private final float mDefaultTextSize;
    private boolean isItalic;
    private boolean isBold;

    public Text(Context context, String text) {
        super(context);
        mText = text;

        mPaint = new Paint();
        mPaint.setColor(Color.BLACK); // Default color
        mPaint.setTextAlign(Paint.Align.LEFT);

        mDefaultTextSize = getContext().getResources().getDimension(R.dimen.default_text_size);
        mPaint.setTextSize(mDefaultTextSize);

        // Both style flags start false, so this sets the normal default typeface.
        setTypeface();
    }

    /**
     * The zoom factor is cumulative; e.g. a base of 24 px after pinches of 1.5 and 2 gives a
     * factor of 3 and a 72 px text size. Calling super first means getScaleFactor already includes
     * this pinch.
     */
    @Override
    public void scale(float scaleFactor) {
        super.scale(scaleFactor);
        mPaint.setTextSize(mDefaultTextSize * getScaleFactor());
    }

    /**
     * Measures the tight glyph bounds of the whole string as one run, newlines included;
     * ZoomableView rotates about the centre of this box and the one from getContentHeight.
     */
    @Override
    protected int getContentWidth() {
        Rect rect = new Rect();
        mPaint.getTextBounds(mText, 0, mText.length(), rect);

        return rect.width();
    }

    @Override
    protected int getContentHeight() {
        Rect rect = new Rect();
        mPaint.getTextBounds(mText, 0, mText.length(), rect);

        return rect.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Runs first so the canvas is already translated and rotated; the coordinates below are
        // relative to the view's position.
        super.onDraw(canvas);

        // drawText does not break lines on newline characters, so each piece is drawn on its own
        // line, one font spacing below the one before.
        String lines[] = mText.split("\n");

        int lineOffset = 0;
        for(String line : lines)
        {
            int startX = 0;
            // The y argument is the baseline, so the first line's glyphs rise above the translated
            // origin.
            canvas.drawText(line, startX, lineOffset, mPaint);
            // The compound assignment truncates to int at each step; a spacing of 28.6 gives
            // offsets 0, 28 and 56.
            lineOffset += mPaint.getFontSpacing();
        }
    }

    /**
     * ZoomableView keeps the angle in [-360, 0], so -getAngle() lies in [0, 360]; e.g. an angle of
     * -100 gives 100 and the second branch, while -360 gives 360, which none of the first three
     * ranges hold, so it takes the last branch.
     */
    public DrawingBitmap getDrawing(Bitmap background) {

        Log.d(TAG, "" + -getAngle());

        // onDraw puts each line after the first one font spacing lower, so their height widens
        // the rectangle on every side; a one-line text adds nothing.
        int extraLines = (int) ((mText.split("\n").length - 1) * mPaint.getFontSpacing());

        // Matches the paint size set in scale(), plus the extra lines.
        int textSize = (int) (mDefaultTextSize * getScaleFactor()) + extraLines;

        // With a 24 px base, a zoom of 2 and three lines at a spacing of 30, extraLines is 60 and
        // textSize is 48 + 60 = 108.
        Rect bounds = new Rect();
        mPaint.getTextBounds(mText, 0, mText.length(), bounds);
        // Distance that Utilities.dist gives between opposite corners of the text bounds, plus
        // the extra lines. It serves as the extent of the capture rectangle along the rotated sides.
        int diag = (int) Utilities.dist(bounds.left, bounds.top, bounds.right, bounds.bottom) + extraLines;

        if (-getAngle() < 90 && -getAngle() >= 0) {
            Log.d(TAG, "1st quadrant");
            return new DrawingBitmap(background,
                    getXTranslation() - textSize,
                    getYTranslation() - diag,
                    getXTranslation() + diag,
                    getYTranslation() + textSize);
        } else if (-getAngle() < 180 && -getAngle() >= 90) {
            Log.d(TAG, "2nd Quadrant");
            return new DrawingBitmap(background,
                    getXTranslation() - textSize,
                    getYTranslation() - textSize,
                    getXTranslation() + diag,
                    getYTranslation() + diag);
        } else if (-getAngle() < 270 && -getAngle() >= 180) {
            Log.d(TAG, "3rd quadrant");
            return new DrawingBitmap(background,
                    getXTranslation() - textSize,
                    getYTranslation() - textSize,
                    getXTranslation() + diag + textSize,
                    getYTranslation() + diag);
        } else {
            Log.d(TAG, "4th quadrant");
            return new DrawingBitmap(background,
                    getXTranslation() - extraLines,
                    getYTranslation() - diag,
                    getXTranslation() + diag + textSize,
                    getYTranslation() + diag);
        }
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public int getColor() {
        return mPaint.getColor();
    }

    public boolean isItalic() {
        return isItalic;
    }

    /**
     * Rebuilds the typeface from both flags, so turning italic on keeps any bold setting.
     */
    public void setItalic(boolean italic) {
        isItalic = italic;
        setTypeface();

        invalidate();
    }

    public boolean isBold() {
        return isBold;
    }

    public void setBold(boolean bold) {
        isBold = bold;
        setTypeface();

        invalidate();
    }

    /**
     * Maps the two flags onto the four Typeface styles of the default family and replaces the
     * paint's whole typeface each time.
     */
    private void setTypeface() {

        if (isItalic && isBold) {
            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        } else if (isBold) {
            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        } else if (isItalic) {
            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
        } else {
            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        }

    }

    /**
     * Does not invalidate, so the new text shows on the next redraw; measurements use it at once.
     */
    public void setText(String text) {
        mText = text;
    }

}
