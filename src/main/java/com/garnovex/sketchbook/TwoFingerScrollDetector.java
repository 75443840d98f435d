/*
 * Turns two-pointer motion events into scroll deltas for a listener, following only the first
 * pointer. Each event with exactly two pointers records that pointer's position, and a move or up
 * reports the change since the previously recorded one. Events with any other pointer count are
 * ignored and leave the last position untouched.
 */
package com.garnovex.sketchbook;

import android.view.MotionEvent;

public class TwoFingerScrollDetector {

    private OnTwoFingerScrollListener mListener;
    private float mLastX;
    private float mLastY;
    private float mCurrentY;
    private float mCurrentX;

    public TwoFingerScrollDetector(OnTwoFingerScrollListener onTwoFingerScrollListener) {
        mListener = onTwoFingerScrollListener;
    }

    public void onTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() == 2) {
            mCurrentX = ev.getX(0);
            mCurrentY = ev.getY(0);
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    mListener.onScroll(mCurrentX - mLastX, mCurrentY - mLastY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    mListener.onScroll(mCurrentX - mLastX, mCurrentY - mLastY);
                    break;
            }
            mLastX = mCurrentX;
            mLastY = mCurrentY;
        }
    }

    public interface OnTwoFingerScrollListener {

        void onScroll(float deltaX, float deltaY);
    }
}
