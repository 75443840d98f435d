/*
 * Keeps undo and redo lists of DrawingBitmap entries under one byte budget of a quarter of the
 * heap limit. A new drawing goes on the undo list and empties the redo list. Undo or redo pops the
 * last entry of one list and pushes onto the other an entry built from it and the bitmap given to
 * setBitmap, so setBitmap must run first. Callbacks report when either list turns empty or
 * non-empty.
 */
package com.garnovex.sketchbook;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DrawingHistory {
    private static final String TAG = "DrawingHistory";
    /**
     * Example: with a 256 MB heap limit this is 64 MB, about seven 1080x1920 ARGB_8888 bitmaps of
     * 8,294,400 bytes each.
     */
    private static final long mMaxSize = Runtime.getRuntime().maxMemory() / 4;

    private List<DrawingBitmap> mUndoList;
    private List<DrawingBitmap> mRedoList;
    private Bitmap mBitmap;
    /**
     * Sum of getAllocationByteCount over both lists; every add and remove adjusts it.
     */
    private long mCurrentSize = 0;

    private Callbacks mCallbacks;

    public void setCallbacks(Callbacks callbacks){
        mCallbacks =callbacks;
    }

    public interface Callbacks {
        void onUndoDrawingAvailable(boolean available);

        void onRedoDrawingAvailable(boolean available);
    }

    public DrawingHistory() {
        mUndoList = new ArrayList<>();
        mRedoList = new ArrayList<>();
    }

    public void addDrawing(DrawingBitmap dr) {
        if (mUndoList.size() == 0 && !isCallbacksNull())
            mCallbacks.onUndoDrawingAvailable(true);

        // Redo entries belong to the undone branch, so a new drawing discards them and subtracts
        // their bytes.
        if (mRedoList.size() > 0) {
            for (DrawingBitmap d : mRedoList)
                mCurrentSize -= d.getBitmap().getAllocationByteCount();
            mRedoList.clear();
            if (!isCallbacksNull())
                mCallbacks.onRedoDrawingAvailable(false);
        }

        addDrawingToList(mUndoList, dr);
    }

    /**
     * Precondition: the undo list is non-empty, otherwise get(-1) throws. The redo entry is built
     * before the caller repaints, so mBitmap still holds the pixels from before the undo.
     */
    public DrawingBitmap getPreviousDrawing() {
        if (mUndoList.size() == 1 && !isCallbacksNull())
            mCallbacks.onUndoDrawingAvailable(false);

        if (!isCallbacksNull())
            mCallbacks.onRedoDrawingAvailable(true);

        DrawingBitmap dr = freeLastItemList(mUndoList);
        addDrawingToList(mRedoList, new DrawingBitmap(dr, mBitmap));

        return dr;
    }

    private boolean isCallbacksNull() {
        return mCallbacks == null;
    }

    public DrawingBitmap getFollowingDrawing() {
        if (mRedoList.size() == 1 && !isCallbacksNull())
            mCallbacks.onRedoDrawingAvailable(false);

        if (!isCallbacksNull())
            mCallbacks.onUndoDrawingAvailable(true);

        DrawingBitmap dr = freeLastItemList(mRedoList);
        addDrawingToList(mUndoList, new DrawingBitmap(dr, mBitmap));

        return dr;
    }

    private void freeItem() {

        // Drops the oldest entry of the longer list; a tie drops from undo.
        if (mUndoList.size() >= mRedoList.size()) {
            mCurrentSize -= mUndoList.remove(0).getBitmap().getAllocationByteCount();
        } else {
            mCurrentSize -= mRedoList.remove(0).getBitmap().getAllocationByteCount();
        }
    }

    private void addDrawingToList(List<DrawingBitmap> drawingList, DrawingBitmap dr) {
        Log.d(TAG,"MaxSize = "+mMaxSize);
        Log.d(TAG,"Before:CurSize = "+mCurrentSize);
        Log.d(TAG,"Dr+mCSi = "+(mCurrentSize+dr.getBitmap().getAllocationByteCount()) );
        // A drawing larger than the whole budget wipes both lists and is not stored itself.
        if (dr.getBitmap().getAllocationByteCount() > mMaxSize) {
            mUndoList.clear();
            mRedoList.clear();
            mCurrentSize = 0;
        } else {
            // Evicts oldest entries until the new one fits.
            while (mCurrentSize + dr.getBitmap().getAllocationByteCount() > mMaxSize)
                freeItem();
            drawingList.add(dr);
            mCurrentSize += dr.getBitmap().getAllocationByteCount();
            Log.d(TAG,"After:CurSize = "+mCurrentSize);

        }
    }

    private DrawingBitmap freeLastItemList(List<DrawingBitmap> drawingList) {
        mCurrentSize -= drawingList.get(drawingList.size() - 1).getBitmap().getAllocationByteCount();
        return drawingList.remove(drawingList.size() - 1);
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
