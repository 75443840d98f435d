/*
 * Maps Drawing objects to rows of the DRAWING table and back, for greenDAO's AbstractDao, which
 * runs the SQL and calls these hooks. The column order set by Properties is shared by the CREATE
 * TABLE text, the bind positions in bindValues and the cursor offsets in readEntity, so all three
 * must change together. The key is the TEXT column ID and comes from the entity itself, never from
 * SQLite's row id.
 */
package com.garnovex.sketchbook.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for the DRAWING table, one column per field of Drawing, keyed by its text id.
 */
public class DrawingDao extends AbstractDao<Drawing, String> {

    /**
     * Table name as greenDAO reports it; the SQL below writes the same name literally.
     */
    public static final String TABLENAME = "DRAWING";

    /**
     * Column properties; greenDAO's DaoConfig reads them by reflection.
     */
    public static class Properties {
        /**
         * The first argument of each Property is its column ordinal. It matches offset plus that
         * number in readEntity and position ordinal plus one in bindValues.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Date = new Property(2, java.util.Date.class, "date", false, "DATE");
        public final static Property BackgroundColor = new Property(3, Integer.class, "backgroundColor", false, "BACKGROUND_COLOR");
        public final static Property DrawingPath = new Property(4, String.class, "drawingPath", false, "DRAWING_PATH");
    }

    public DrawingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // DATE is stored as an INTEGER of epoch milliseconds and BACKGROUND_COLOR as an INTEGER
        // colour. Only ID is NOT NULL, and being the primary key, it rejects a second row with the
        // same id.
        db.execSQL("CREATE TABLE " + constraint + "\"DRAWING\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," +
                "\"NAME\" TEXT," +
                "\"DATE\" INTEGER," +
                "\"BACKGROUND_COLOR\" INTEGER," +
                "\"DRAWING_PATH\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DRAWING\"");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, Drawing entity) {
        // Statements are reused, so clearing first keeps a null field from inheriting the previous
        // entity's value; an unbound parameter is written as SQL NULL.
        stmt.clearBindings();
        // Columns are bound by position, in the order of Properties; null fields stay unbound.
        @SuppressWarnings("deprecation")
        Object[] values = {entity.getId(), entity.getName(),
                entity.getDate() == null ? null : entity.getDate().getTime(),
                entity.getBackgroundColor(), entity.getDrawingPath()};
        // Take id "a", date new Date(5), colour 0xFFF44336 and a null path. "a" goes through
        // bindString(1), 5L and the colour go through bindLong(3) and bindLong(4), and parameter 5
        // stays NULL.
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof String) stmt.bindString(i + 1, (String) values[i]);
            else if (values[i] != null) stmt.bindLong(i + 1, ((Number) values[i]).longValue());
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Drawing entity) {
        // Wraps the raw SQLiteStatement so both overloads share the one binding routine above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // The key is column 0 of the row, counted from offset.
        return cursor.isNull(offset) ? null : cursor.getString(offset);
    }

    @Override
    protected Drawing readEntity(Cursor cursor, int offset) {
        Drawing entity = new Drawing();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Drawing entity, int offset) {
        // offset is where this entity's columns start in the cursor. Each column is read at offset
        // plus its ordinal, and a SQL NULL becomes a null field.
        entity.setId(cursor.isNull(offset) ? null : cursor.getString(offset));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // Turns the stored milliseconds back into a Date, the reverse of getTime in bindValues.
        entity.setDate(cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
        // Read with getInt, so the colour's 32 bits come back whole, negative ARGB values
        // included.
        entity.setBackgroundColor(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setDrawingPath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected String updateKeyAfterInsert(Drawing entity, long rowId) {
        // The row id SQLite gave the insert is ignored, because the text id set before inserting
        // is already the key.
        return entity.getId();
    }

    @Override
    protected String getKey(Drawing entity) {
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean hasKey(Drawing entity) {
        // Only an entity with a non-null id can be updated or deleted by key.
        return entity.getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Lets greenDAO's update write the changed fields of an already stored entity back to its
        // row.
        return true;
    }
}
