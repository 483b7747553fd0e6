/*
 * Builds a greenDAO session that holds a single BlobDao, registered for Blob entities. The
 * constructor clones the shared BlobDao configuration so this session gets its own identity cache
 * of the requested scope type; clear() empties that cache.
 */
package com.briroza.nuskin.database;

import android.database.sqlite.SQLiteDatabase;

import com.briroza.nuskin.model.Blob;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig blobDaoConfig;

    private final BlobDao blobDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope set up on the next line private to this session rather
        // than shared through daoConfigMap.
        blobDaoConfig = daoConfigMap.get(BlobDao.class).clone();
        blobDaoConfig.initIdentityScope(type);

        blobDao = new BlobDao(blobDaoConfig, this);

        registerDao(com.briroza.nuskin.model.Blob.class, blobDao);
    }

    public void clear() {
        blobDaoConfig.getIdentityScope().clear();
    }

    public BlobDao getBlobDao() {
        return blobDao;
    }

}
