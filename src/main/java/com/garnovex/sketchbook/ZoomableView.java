/*
 * Base view that lets a subclass's content be dragged, pinch-zoomed and rotated. Each touch event
 * goes to rotation, scale and scroll detectors, which update the shared translation, scale factor
 * and angle. onDraw applies the translation, then a rotation about the content centre, before a
 * subclass draws. Subclasses supply the content size and read the scale factor themselves to
 * resize what they draw.
 */
package com.garnovex.sketchbook;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.garnovex.sketchbook.multitouch.RotationGestureDetector;

public abstract class ZoomableView extends View {

    private GestureDetectorCompat mGestureDetector;
    /**
     * -1 marks an unset position; onSizeChanged replaces it with the view centre.
     */
    private int mXTranslation = -1;
    private int mYTranslation = -1;
    /**
     * Cumulative product of every factor passed to scale().
     */
    private float mScaleFactor = 1;
    /**
     * Degrees, kept in [-360, 0] by the rotation listener.
     */
    private float mAngle;
    private ScaleGestureDetector mScaleDetector;
    private RotationGestureDetector mRotationDetector;

    public ZoomableView(Context context) {
        this(context, null);
    }

    public ZoomableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mGestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // GestureDetector reports distance as previous minus current position, so
                // subtracting moves the content with the finger.
                mXTranslation -= distanceX;
                mYTranslation -= distanceY;

                invalidate();

                return true;
            }

        });


        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Goes through the overridable scale() so subclasses such as Text can resize with
                // each step.
                scale(detector.getScaleFactor());
                return true;
            }
        });

        mRotationDetector = new RotationGestureDetector(getContext(), new RotationGestureDetector.OnRotateGestureListener() {

            @Override
            public boolean onRotate(RotationGestureDetector detector) {
                float currDeg = detector.getRotationDegreesDelta();

                // Worked example: from -10 with a delta of -30 the angle becomes 20, which the
                // last step turns into -340.
                mAngle -= currDeg;
                while (mAngle > 360) mAngle -= 360;
                while (mAngle < -360) mAngle += 360;
                // After the loops the angle is in [-360, 360]; shifting positives down leaves it
                // in [-360, 0], with 360 becoming 0.
                if (mAngle > 0) mAngle -= 360;

                return true;
            }

            @Override
            public boolean onRotateBegin(RotationGestureDetector detector) {
                return true;
            }

            @Override
            public void onRotateEnd(RotationGestureDetector detector) {

            }
        });

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Centres only on the first size; later size changes keep the current position.
        if (mXTranslation == -1 || mYTranslation == -1) {
            mXTranslation = w / 2;
            mYTranslation = h / 2;
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.translate(mXTranslation, mYTranslation);
        // The pivot is the content centre in translated coordinates, so content turns about its
        // own middle rather than the view origin.
        canvas.rotate(mAngle, getContentWidth() / 2, getContentHeight() / 2);
    }

    abstract protected int getContentWidth();

    abstract protected int getContentHeight();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // All three detectors see each event, so one two-finger gesture can rotate, zoom and drag
        // at once.
        mRotationDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    public void scale(float scaleFactor) {
        mScaleFactor *= scaleFactor;
        invalidate();
    }

    public int getXTranslation() {
        return mXTranslation;
    }

    /**
     * Does not invalidate; the new position shows on the next redraw.
     */
    public void setXTranslation(int XTranslation) {
        this.mXTranslation = XTranslation;
    }

    public void setYTranslation(int YTranslation) {
        this.mYTranslation = YTranslation;
    }

    public int getYTranslation() {
        return mYTranslation;
    }

    public float getAngle() {
        return mAngle;
    }

    public float getScaleFactor() {
        return mScaleFactor;
    }
}
