// Stand-in for the ColorPickerView library (com.github.danielnilsson9), which no registry here
// serves: only the members the app calls.
package com.github.danielnilsson9.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A free colour picker: hue runs across the view and brightness falls from top to bottom. A touch
 * picks the colour under it and reports it.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int newColor);
    }

    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint mHuePaint = new Paint();
    private final Paint mShadePaint = new Paint();
    private final Paint mMarkerPaint = new Paint();
    private OnColorChangedListener mListener;
    private int mColor = Color.BLACK;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStrokeWidth(4);
        mMarkerPaint.setColor(Color.WHITE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHuePaint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
        mShadePaint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mHuePaint);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mShadePaint);
        float[] hsv = new float[3];
        Color.colorToHSV(mColor, hsv);
        canvas.drawCircle(hsv[0] / 360 * getWidth(), (1 - hsv[2]) * getHeight(), 12, mMarkerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = Math.max(0, Math.min(event.getX(), getWidth()));
        float y = Math.max(0, Math.min(event.getY(), getHeight()));
        float hue = getWidth() == 0 ? 0 : x / getWidth() * 359;
        float value = getHeight() == 0 ? 1 : 1 - y / getHeight();
        // Saturation is always 1 in this stub, so only full colours and their darker shades can be
        // picked. The library's picker also lets the user set saturation and has its own hue bar.
        setColor(Color.HSVToColor(new float[]{hue, 1, value}));
        if (mListener != null) mListener.onColorChanged(mColor);
        return true;
    }
}
