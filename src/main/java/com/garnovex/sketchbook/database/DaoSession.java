/*
 * Holds the greenDAO session for the Drawing entity: it clones the shared DAO configuration, gives
 * the clone an identity scope of the requested type, builds the DrawingDao on it and registers it
 * for Drawing. clear() empties that identity scope, so later loads build fresh entity objects.
 */
package com.garnovex.sketchbook.database;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig drawingDaoConfig;

    private final DrawingDao drawingDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        drawingDaoConfig = daoConfigMap.get(DrawingDao.class).clone();
        drawingDaoConfig.initIdentityScope(type);

        drawingDao = new DrawingDao(drawingDaoConfig, this);

        registerDao(Drawing.class, drawingDao);
    }

    public void clear() {
        drawingDaoConfig.clearIdentityScope();
    }

    public DrawingDao getDrawingDao() {
        return drawingDao;
    }

}
