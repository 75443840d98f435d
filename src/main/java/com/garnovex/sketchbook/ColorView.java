/*
 * A clickable colour swatch that reads its colour from the background drawable set in the layout
 * and draws a frame over itself while selected.
 */
package com.garnovex.sketchbook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A preset swatch. Its colour is the background colour the layout gives it, and a selected swatch
 * is framed.
 */
public class ColorView extends View {
    /**
     * Reused on every draw; only its colour changes, set from the swatch's colour each time.
     */
    private final Paint mFramePaint = new Paint();

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(6);
    }

    public int getColor() {
        // The background must be a ColorDrawable, or this cast throws ClassCastException.
        return ((ColorDrawable) getBackground()).getColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isSelected()) {
            // The frame is black on light colours and white on dark ones, so it always shows.
            int color = getColor();
            // The sum of the three channels runs from 0 to 765. Yellow 0xFFFFEB3B sums 255 + 235 +
            // 59 = 549 and gets a black frame, and red 0xFFF44336 sums 244 + 67 + 54 = 365 and
            // gets a white one.
            boolean light = Color.red(color) + Color.green(color) + Color.blue(color) > 384;
            mFramePaint.setColor(light ? Color.BLACK : Color.WHITE);
            // The 3-pixel inset is half the 6-pixel stroke, so the stroke's outer edge falls on
            // the view's bounds and is not clipped.
            canvas.drawRect(3, 3, getWidth() - 3, getHeight() - 3, mFramePaint);
        }
    }
}
