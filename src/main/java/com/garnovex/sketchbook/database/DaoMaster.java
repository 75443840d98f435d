/*
 * Builds the greenDAO entry point around an open SQLiteDatabase and registers DrawingDao, so
 * sessions created from it can hand out that DAO. DevOpenHelper creates the DRAWING table on a new
 * database and rebuilds it when SCHEMA_VERSION rises. Typical use is to open a database through
 * DevOpenHelper, wrap it in DaoMaster, and call newSession.
 */
package com.garnovex.sketchbook.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Entry point to the greenDAO schema: the DRAWING table and its DAO.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Raising this number makes DevOpenHelper.onUpgrade drop and re-create the table on existing
     * databases.
     */
    public static final int SCHEMA_VERSION = 1;

    public DaoMaster(SQLiteDatabase db) {
        super(new StandardDatabase(db), SCHEMA_VERSION);
        // Registering the DAO class puts its configuration into daoConfigMap, which every session
        // built here receives.
        registerDaoClass(DrawingDao.class);
    }

    /**
     * A session-scoped identity scope returns the same Drawing object for the same key within one
     * session.
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates the table on create; an upgrade drops it and creates it again, so all rows are lost.
     */
    public static class DevOpenHelper extends DatabaseOpenHelper {
        /**
         * Passes SCHEMA_VERSION, so the SQLite helper compares the stored version with it and
         * calls onCreate or onUpgrade.
         */
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // Without IF NOT EXISTS this fails on an existing table, which is fine because
            // onCreate runs only on a new database or right after the drop in onUpgrade.
            DrawingDao.createTable(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // IF EXISTS lets the drop succeed even when the table is missing, so the onCreate that
            // follows always runs.
            DrawingDao.dropTable(db, true);
            onCreate(db);
        }
    }
}
