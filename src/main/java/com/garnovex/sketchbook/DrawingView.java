/*
 * Custom view that paints one-finger strokes into an offscreen bitmap and records each committed
 * stroke, text and image in a DrawingHistory so undo and redo can restore regions. onTouchEvent
 * sends multi-finger events to scale and gesture detectors whose listeners only return true. A
 * single finger is tracked by pointer id and by whether it is inside the canvas bounds, with
 * synthetic DOWN and UP events when it enters or leaves. A stroke shows live through onDraw and is
 * written into the bitmap by drawBrushPath when it ends.
 */
package com.garnovex.sketchbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class DrawingView extends View {

    private static final String TAG = "DrawingView";

    private Canvas mCanvas;
    private BrushPath mBrushPath;
    private Bitmap mCanvasBitmap;
    /**
     * Copy of the canvas taken when a stroke starts, handed to getDrawing on commit, then
     * recycled.
     */
    private Bitmap mHistoryBitmap;
    private int mBackgroundColor;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private DrawingHistory mDrawingHistory;

    /**
     * mXTranslation, mYTranslation and mScaleFactor map screen to canvas coordinates; at 0, 0 and
     * 1 the mapping is identity.
     */
    private int mXTranslation;
    private int mYTranslation;
    private boolean twoFingerAction;

    private boolean mEmpty = true;
    private float mScaleFactor = 1f;
    private OnDrawListener mListener;

    private boolean lastEventOutside = true;

    /**
     * Pointer id of the tracked finger, or -1 when none is tracked.
     */
    private int mLastId = -1;

    private MotionEvent mLastEvent;

    public interface OnDrawListener {
        void onDrawStarted();
    }

    public Bitmap getCanvasBitmap() {
        return mCanvasBitmap;
    }

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBrushPath = new BrushPath(getResources());
        mBrushPath.setBrushType(BrushPath.BrushType.Pencil);
        mDrawingHistory = new DrawingHistory();

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private float mLastX;
            private float mLastY;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return true;
            }
        });
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }
        });
        // Sets the View's own gray background through super, bypassing the override below;
        // mBackgroundColor stays 0 until that override runs, so onDraw's fill is transparent and
        // the gray shows through.
        super.setBackgroundColor(Color.argb(255, 50, 50, 50));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first size creates the bitmap; later size changes keep its original dimensions.
        if (mCanvasBitmap == null)
            setCanvasBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        if (mListener != null)
            mListener.onDrawStarted();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(mBackgroundColor);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        canvas.drawBitmap(mCanvasBitmap, 0, 0, null);

        // The unfinished stroke goes last so it sits on top of the committed pixels; it reaches
        // mCanvasBitmap only through drawBrushPath.
        mBrushPath.draw(canvas, false);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // Two or more fingers never draw; the flag lets the next single-finger event restart
        // tracking.
        if (event.getPointerCount() > 1) {
            mScaleDetector.onTouchEvent(event);
            mGestureDetector.onTouchEvent(event);
            twoFingerAction = true;
        } else {
            if (twoFingerAction) {
                twoFingerAction = false;
                mLastId = -1;
                // The last finger lifting ends the gesture and starts no stroke.
                if (event.getActionMasked() == MotionEvent.ACTION_UP)
                    return true;
                // The remaining finger starts a fresh stroke where it is, instead of continuing a
                // line from before the gesture.
                event.setAction(MotionEvent.ACTION_DOWN);
            }

            if (event.getPointerId(0) == -1)
                event.setAction(MotionEvent.ACTION_DOWN);

            // Screen to canvas: with scale 2 and translation 10, a touch at x=100 maps to 100/2 -
            // 10 = 40.
            float x = event.getX(0) / mScaleFactor - mXTranslation;
            float y = event.getY(0) / mScaleFactor - mYTranslation;

            float xMin = mXTranslation * mScaleFactor;
            float yMin = mYTranslation * mScaleFactor;

            // Canvas bounds in screen coordinates, (translation + size) * scale; at scale 1 and
            // translation 0 they are 0..width and 0..height.
            float xMax = mXTranslation * mScaleFactor + getWidth() * mScaleFactor;
            float yMax = mYTranslation * mScaleFactor + getHeight() * mScaleFactor;


            boolean outside = false;
            if (event.getX() < xMin
                    || event.getY() < yMin
                    || event.getX() > xMax
                    || event.getY() > yMax)
                outside = true;

            // A pointer not yet tracked that lands outside the canvas is recorded but draws
            // nothing.
            if (outside && mLastId != event.getPointerId(0)) {
                // a new pointer that starts outside the canvas is only tracked
                mLastId = event.getPointerId(0);
                lastEventOutside = outside;
                mLastEvent = MotionEvent.obtain(event);
            } else {
                if (mLastId == event.getPointerId(0)) {

                    // Still outside: nothing is drawn, only the event is remembered.
                    if (outside && lastEventOutside) {
                        mLastEvent = MotionEvent.obtain(event);
                        return true;
                    } else if (outside && !lastEventOutside) {
                        // Leaving the canvas ends the stroke, with the crossed coordinate clamped
                        // to the edge, first matching side only. Example at scale 1, translation
                        // 0, width 1080: a touch at x=1100 ends the stroke at x=1080.
                        event.setAction(MotionEvent.ACTION_UP);

                        if (event.getX() < xMin)
                            x = xMin / mScaleFactor - mXTranslation;
                        else if (event.getY() < yMin)
                            y = yMin / mScaleFactor - mYTranslation;
                        else if (event.getX() > xMax)
                            x = xMax / mScaleFactor - mXTranslation;
                        else if (event.getY() > yMax)
                            y = yMax / mScaleFactor - mYTranslation;
                    } else if (lastEventOutside && !outside) {
                        Log.d(TAG, "gust get in");
                        // Re-entering starts a new stroke at the entry point.
                        event.setAction(MotionEvent.ACTION_DOWN);
                    }
                }


                // When no finger or a different finger was tracked, any pending stroke is
                // committed and this event is treated as DOWN.
                if (mLastId != event.getPointerId(0)) {


                    if (!mBrushPath.isEmpty())
                        drawBrushPath();
                    event.setAction(MotionEvent.ACTION_DOWN);
                }

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastId = event.getPointerId(0);

                        // Snapshot taken before the stroke touches the bitmap; getDrawing receives
                        // it on commit.
                        mHistoryBitmap = Bitmap.createBitmap(mCanvasBitmap);
                        mBrushPath.moveTo(mCanvas, x, y);

                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.d(TAG, "move");

                        mBrushPath.lineTo(mCanvas, x, y);
                        break;
                    case MotionEvent.ACTION_UP: {
                        if (event.getPointerCount() <= 1) {
                            Log.d(TAG, "up");
                            mBrushPath.lineTo(mCanvas, x, y);
                            // Commits the stroke to the bitmap and history, then clears tracking
                            // so the next touch starts fresh.
                            drawBrushPath();
                            mLastId = -1;
                        }
                        break;
                    }
                }

                invalidate();
                // Keeps a copy because the framework reuses the event object it passes in.
                mLastEvent = MotionEvent.obtain(event);
                lastEventOutside = outside;
            }
        }
        return true;
    }

    public void setCanvasBitmap(Bitmap bitmap) {
        mCanvasBitmap = Bitmap.createBitmap(bitmap);
        mCanvas = new Canvas(mCanvasBitmap);
        // History must hold the bitmap mCanvas draws into, since undo and redo build their
        // opposite-list entries from its current pixels.
        mDrawingHistory.setBitmap(mCanvasBitmap);
    }

    private void drawBrushPath() {
        mBrushPath.draw(mCanvas, true);
        // getDrawing receives mHistoryBitmap, so it must run before the recycle below.
        mDrawingHistory.addDrawing(mBrushPath.getDrawing(mHistoryBitmap));

        mBrushPath.reset();
        mHistoryBitmap.recycle();

        mEmpty = false;
        if (mListener != null)
            mListener.onDrawStarted();
    }

    public void setDrawingHistoryCallbacks(DrawingHistory.Callbacks callbacks) {
        mDrawingHistory.setCallbacks(callbacks);
    }

    /**
     * undo and redo require a non-empty source list, which the history callbacks report.
     */
    public void undo() {
        clearAndDraw(mDrawingHistory.getPreviousDrawing());
    }

    public void redo() {
        clearAndDraw(mDrawingHistory.getFollowingDrawing());
    }

    private void clearAndDraw(DrawingBitmap dr) {

        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        // CLEAR first zeroes the rectangle so transparent pixels in the saved bitmap replace,
        // rather than blend over, what is there.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mCanvas.drawRect(dr.getLeft(), dr.getTop(), dr.getRight(),
                dr.getBottom(), paint);

        mCanvas.drawBitmap(dr.getBitmap(), dr.getLeft(), dr.getTop(), null);
        invalidate();
    }

    public void drawText(Text text) {
        // save and restore bracket text.draw so any matrix or clip changes it makes to mCanvas do
        // not outlast this call.
        mCanvas.save();
        text.scale(1 / mScaleFactor);
        // Same screen-to-canvas mapping as touch input, applied to the text's position.
        text.setXTranslation((int) (text.getXTranslation() / mScaleFactor) - mXTranslation);
        text.setYTranslation((int) (text.getYTranslation() / mScaleFactor) - mYTranslation);
        // The history entry is read from the bitmap before the text is drawn, so it holds the
        // pixels the text will cover.
        mDrawingHistory.addDrawing(text.getDrawing(mCanvasBitmap));
        text.draw(mCanvas);
        mCanvas.restore();

        mEmpty = false;
        if (mListener != null)
            mListener.onDrawStarted();
        invalidate();
    }

    public Text getText(String string) {
        Text text = new Text(getContext(), string);
        text.setLayoutParams(this.getLayoutParams());
        return text;
    }

    public void drawImage(Image image){
        // Mirrors drawText: map the image position to canvas coordinates, record history from the
        // untouched bitmap, then draw.
        mCanvas.save();
        image.scale(1 / mScaleFactor);
        image.setXTranslation((int) (image.getXTranslation() / mScaleFactor) - mXTranslation);
        image.setYTranslation((int) (image.getYTranslation() / mScaleFactor) - mYTranslation);
        mDrawingHistory.addDrawing(image.getDrawing(mCanvasBitmap));
        image.draw(mCanvas);
        mCanvas.restore();

        mEmpty = false;
        if (mListener != null)
            mListener.onDrawStarted();
        invalidate();
    }

    public void setBrushColor(int color) {
        mBrushPath.setBrushColor(color);
    }

    public int getBrushColor() {
        return mBrushPath.getBrushColor();
    }

    public BrushPath getBrush() {
        return mBrushPath;
    }

    public void setOnDrawListener(OnDrawListener listener) {
        mListener = listener;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Does not call super: stores the color painted in onDraw and passes it to the brush as
        // its eraser color.
        this.mBackgroundColor = backgroundColor;
        mBrushPath.setEraserColor(backgroundColor);
        invalidate();
    }

    public boolean isEmpty() {
        return mEmpty;
    }

    public void setEmpty(boolean empty) {
        mEmpty = empty;
    }
}
