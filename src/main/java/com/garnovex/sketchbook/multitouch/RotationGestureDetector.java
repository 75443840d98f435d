/*
 * Turns touch events into rotation steps for the line from pointer 0 to pointer 1. A second finger
 * going down records the line's angle and asks the listener whether to begin. Each move then
 * reports the signed change since the last accepted angle through getRotationDegreesDelta, and any
 * finger lifting ends the gesture. The owning view must send every MotionEvent it gets to
 * onTouchEvent.
 */
package com.garnovex.sketchbook.multitouch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows the line between the first two pointers and reports how far it turns.
 */
public class RotationGestureDetector {

    public interface OnRotateGestureListener {
        boolean onRotate(RotationGestureDetector detector);

        boolean onRotateBegin(RotationGestureDetector detector);

        void onRotateEnd(RotationGestureDetector detector);
    }

    /**
     * Decides whether a gesture starts and whether each step is accepted, through its boolean
     * returns.
     */
    private final OnRotateGestureListener mListener;
    /**
     * Set from onRotateBegin's return. While false, moves are ignored and no end callback is sent.
     */
    private boolean mInProgress;
    /**
     * The angle against which the next step is measured, in degrees in (-180, 180].
     */
    private float mLastAngle;
    /**
     * The latest step, kept so the listener can read it during onRotate.
     */
    private float mDelta;

    public RotationGestureDetector(Context context, OnRotateGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the arrival of the second pointer starts a gesture; a third pointer leaves
                // the current one running.
                if (event.getPointerCount() == 2) {
                    mLastAngle = angle(event);
                    mInProgress = mListener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // With three or more fingers, only pointers 0 and 1 are measured.
                if (mInProgress && event.getPointerCount() >= 2) {
                    float angle = angle(event);
                    mDelta = angle - mLastAngle;
                    // Keeps the step in (-180, 180] when the line crosses the -x axis.
                    if (mDelta > 180) mDelta -= 360;
                    else if (mDelta <= -180) mDelta += 360;
                    // If the listener refuses a step, the base angle stays put, so the next delta
                    // counts from it and includes the refused turn. Raw angles 170 then -170 give
                    // -340, which the wrap turns into +20.
                    if (mListener.onRotate(this)) mLastAngle = angle;
                }
                break;
            // Lifting any finger, including a third, ends the gesture, and moves after that are
            // ignored until a new second pointer goes down.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mInProgress) {
                    mInProgress = false;
                    mListener.onRotateEnd(this);
                }
                break;
        }
        // Returns true for every event, including ones it ignored.
        return true;
    }

    /**
     * Degrees that the line turned since the last report, positive counter-clockwise on screen.
     */
    public float getRotationDegreesDelta() {
        return mDelta;
    }

    /**
     * Measures from pointer 0 to pointer 1 in degrees in (-180, 180]. For example, pointer 0 at
     * (0, 0) and pointer 1 at (10, -10), which is up and right on screen, give atan2(10, 10) = 45.
     */
    private static float angle(MotionEvent event) {
        // Screen y grows downwards, so it is negated to make counter-clockwise positive.
        return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1),
                event.getX(1) - event.getX(0)));
    }
}
