/*
 * Represents one stored drawing and also serves as its own gallery list item for FlexibleAdapter.
 * Its files are derived from the id: the raw image under the drawings path, a PNG with the
 * background colour under the PNG path, and an exported copy under the gallery path. save writes
 * the raw image and saveWithBackground the PNG; exportToGallery copies the PNG out, and
 * createPngCopyIfNotExist rebuilds a missing PNG from the raw file on another thread.
 */
package com.garnovex.sketchbook.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garnovex.sketchbook.DrawingLab;
import com.garnovex.sketchbook.GalleryItemHolder;
import com.garnovex.sketchbook.R;
import com.squareup.picasso.Picasso;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Entity class to represent a drawing. A drawing exists in the internal private directory of the
 * app both as the raw drawing image and as a PNG file drawn over its background color. It also may
 * exist on the phone's gallery if the user chooses to export it.
 */
public class Drawing extends AbstractFlexibleItem<GalleryItemHolder> {

    private static final String TAG = "Drawing";

    /**
     * Identifies the drawing in equals, hashCode and every file name.
     */
    private String id;
    private String name;
    private Date date;
    /**
     * Boxed; saveWithBackground unboxes it, so it must be set before that call.
     */
    private Integer backgroundColor;
    private String drawingPath; /* Deprecated */

    /**
     * Only read and written through isReplaced and setReplaced; no file or equality logic uses it.
     */
    private boolean mReplaced;

    public Drawing() {
    }

    public Drawing(String name, String id, Date date, Integer backgroundColor, String drawingPath) {
        this.name = name;
        this.id = id;
        this.date = date;
        this.backgroundColor = backgroundColor;
        this.drawingPath = drawingPath;
    }

    public Drawing(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Deprecated
    public String getDrawingPath() {
        return drawingPath;
    }

    public void setDrawingPath(String drawingPath) {
        this.drawingPath = drawingPath;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.gallery_item;
    }

    /**
     * Two drawings are equal when their ids match, whatever their name, date or colour. Nothing
     * else equals a drawing.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Drawing))
            return false;
        Drawing drawing = (Drawing) obj;
        return drawing.getId().equals(id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only ids, so equal drawings share a hash.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public GalleryItemHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false because the adapter adds the view to the list itself.
        return new GalleryItemHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, GalleryItemHolder holder, int position, List payloads) {
        // Payloads are ignored; the holder rebinds the whole drawing.
        holder.bindDrawing(this);
    }

    public boolean isReplaced() {
        return mReplaced;
    }

    public void setReplaced(boolean replaced) {
        mReplaced = replaced;
    }

    public Uri getPngDrawingUri() {
        return Uri.fromFile(getPngDrawingFile());
    }

    public File getDrawingFile() {
        return new File(DrawingLab.get().getDrawingsPath() + "/" + id);
    }

    public File getPngDrawingFile() {
        return new File(DrawingLab.get().getPngDrawingsPath() + "/" + id + ".png");
    }

    /**
     * Returns a string path made by appending the id and ".png" directly to the gallery path.
     */
    public String getGalleryDrawingPath() {
        return DrawingLab.get().getGalleryDrawingPath() + this.id + ".png";
    }

    public void save(Bitmap bitmap) {
        // Try-with-resources closes the stream even when compress throws.
        try (FileOutputStream fileOutputStream = new FileOutputStream(getDrawingFile())) {
            Bitmap copy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap
                    .getConfig());
            Canvas canvas = new Canvas(copy);
            canvas.drawBitmap(bitmap, 0, 0, null);
            // PNG is lossless, so the quality value of 100 has no effect.
            copy.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "Error inserting image", e);
        } catch (IOException e) {
            Log.d(TAG, "Error storing bitmap", e);
        }
    }

    public void saveWithBackground(Bitmap bitmap) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(getPngDrawingFile())) {
            Bitmap copy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap
                    .getConfig());
            Canvas canvas = new Canvas(copy);
            // The colour fills the canvas first so the drawing lies over it; transparent pixels of
            // the drawing show the background in the PNG.
            canvas.drawColor(backgroundColor);
            canvas.drawBitmap(bitmap, 0, 0, null);
            copy.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "Error inserting image", e);
        } catch (IOException e) {
            Log.d(TAG, "Error storing bitmap", e);
        }
    }

    public void exportToGallery() {

        // Runs before the output stream is opened, since FileOutputStream does not create missing
        // folders.
        DrawingLab.get().createAppFolderIfNotExist();

        try (FileInputStream fromStream = new FileInputStream(this.getPngDrawingFile());
             FileOutputStream toStream = new FileOutputStream(new File(getGalleryDrawingPath()))) {

            // Sizes the buffer to the whole PNG file and copies it with one read and one write.
            byte[] bytes = new byte[(int) this.getPngDrawingFile().length()];
            fromStream.read(bytes);
            toStream.write(bytes);
            toStream.flush();
        } catch (IOException e) {
            Log.d(TAG, "Failed to export drawing", e);
        }
    }

    public void createPngCopyIfNotExist(final Context context) {
        // Skips all work when the PNG already exists, so calling this for every item costs only a
        // file check.
        if (! getPngDrawingFile().exists()) {
            // Picasso's get() loads synchronously and may not run on the main thread, hence the
            // separate thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap bitmap = Picasso.with(context).load(getDrawingFile()).get();
                        // Runs on the worker thread, so the PNG file appears some time after this
                        // method returns.
                        saveWithBackground(bitmap);
                    } catch (IOException e) {
                        /* Ignored; the PNG copy is simply not created */
                    }
                }
            }).start();
        }
    }
}
