/*
 * Single shared access point for saved drawings: a database table of Drawing records plus folders
 * under the app's external files directory. initialize builds the instance once and get returns
 * it, throwing until initialize has run. getDrawings loads records lazily into a cache and drops
 * those whose file is gone. Insert and delete write to the database first, then patch the cache if
 * it was loaded.
 */
package com.garnovex.sketchbook;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.garnovex.sketchbook.database.DaoMaster;
import com.garnovex.sketchbook.database.DaoSession;
import com.garnovex.sketchbook.database.Drawing;
import com.garnovex.sketchbook.database.DrawingDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DrawingLab {

    private static final String TAG = "DrawingLab";
    private static DrawingLab sDrawingLab;

    private Context mContext;
    private List<Drawing> mList;
    private DrawingDao mDrawingDao;

    private static final String DATABASE_NAME = "drawings.db";
    private static final String DRAWING_FOLDER_NAME = "drawings";
    private static final String PNG_DRAWING_FOLDER_NAME = "png_drawings";
    private static final String GALLERY_DRAWING_FOLDER_NAME = "RMSketchBook";

    public static DrawingLab get() {
        if (sDrawingLab != null)
            return sDrawingLab;
        else
            throw new RuntimeException("DrawingLab has not been initialized");
    }

    public static void initialize(Context context) {
        if (sDrawingLab == null)
            sDrawingLab = new DrawingLab(context);
    }

    /**
     * Opens or creates drawings.db for writing and creates the drawings and png_drawings folders
     * if absent; getExternalFilesDir returns null when shared storage is unavailable, which makes
     * getPath throw.
     */
    private DrawingLab(Context context) {
        DaoMaster.DevOpenHelper helper = new DaoMaster
                .DevOpenHelper(context, DATABASE_NAME, null);

        DaoMaster daoMaster = new DaoMaster(helper.getWritableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        mDrawingDao = daoSession.getDrawingDao();
        mContext = context;

        File dir = new File(context.getExternalFilesDir(null).getPath() + "/" + DRAWING_FOLDER_NAME + "/");
        if (!dir.exists())
            dir.mkdir();

        File pngDir = new File(context.getExternalFilesDir(null).getPath() + "/" + PNG_DRAWING_FOLDER_NAME + "/");
        if (!pngDir.exists())
            pngDir.mkdir();
    }

    /**
     * Linear scan that also triggers the lazy load; returns null when no id matches.
     */
    public Drawing getDrawingById(String id) {
        for (Drawing d : getDrawings())
            if (d.getId().equals(id))
                return d;
        return null;
    }

    public List<Drawing> getDrawings() {
        if (mList == null) {
            // Records whose file is missing leave the cache only; their database rows stay.
            mList = new ArrayList<>(mDrawingDao.loadAll());
            for (int i = 0; i < mList.size(); i++) {
                File drawingFile = mList.get(i).getDrawingFile();
                if (!drawingFile.exists()) {
                    mList.remove(mList.get(i));
                    // Steps back after a removal so the shifted element is checked: with [A, B, C]
                    // and B missing, i=1 removes B, i drops to 0, and the loop then checks C at
                    // index 1.
                    i--;
                }
            }
        }
        // Returns a copy so callers cannot change the cache.
        return new ArrayList<>(mList);
    }

    public void insertOrReplaceDrawing(Drawing drawing) {
        mDrawingDao.insertOrReplace(drawing);
        if (mList != null) {
            // A match by Drawing.equals is taken out and the passed drawing is flagged as replaced
            // before being appended, so an updated drawing moves to the end.
            if (mList.contains(drawing)) {
                mList.remove(drawing);
                drawing.setReplaced(true);
            }
            mList.add(drawing);
        }
    }

    /**
     * As in insertOrReplaceDrawing, the cache is updated only if it was already loaded.
     */
    public void deleteDrawing(Drawing drawing) {
        Log.d(TAG, "drawing " + drawing.getId() + "is being deleted");
        mDrawingDao.delete(drawing);
        if (mList != null)
            mList.remove(drawing);
    }

    public String getDrawingsPath() {
        return mContext.getExternalFilesDir(null).getPath() + "/" + DRAWING_FOLDER_NAME + "/";
    }

    public String getPngDrawingsPath() {
        return mContext.getExternalFilesDir(null).getPath() + "/" + PNG_DRAWING_FOLDER_NAME + "/";
    }

    public String getGalleryDrawingPath() {
        // Unlike the other two paths, this one points into shared external storage, outside the
        // app's own files directory.
        return Environment.getExternalStorageDirectory().getPath() + "/" + GALLERY_DRAWING_FOLDER_NAME + "/";
    }

    public void createAppFolderIfNotExist(){
        File appFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/" + GALLERY_DRAWING_FOLDER_NAME + "/");
        if (!appFolder.exists())
            appFolder.mkdir();
    }
}
