/*
 * Keeps one process-wide entry point to the SQLite database named nuskin_db, opened lazily through
 * greenDAO on first use. getDaoSession creates the DaoMaster if needed, then one DaoSession that
 * is reused afterwards. Both Blob read and write methods go through that session.
 */
package com.briroza.nuskin.database;

import android.content.Context;

import com.briroza.nuskin.model.Blob;

public class DatabaseHelper {

    private static DatabaseHelper sInstance;

    private DaoSession mDaoSession;
    private Context mContext;
    private DaoMaster mDaoMaster;

    private DatabaseHelper(Context context) {
        mContext = context;
    }

    public static DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DatabaseHelper.class) {
                sInstance = new DatabaseHelper(context.getApplicationContext());
            }
        }
        return sInstance;
    }

    public void upateBlob(Blob blob) {
        getDaoSession(mContext).getBlobDao().insertOrReplace(blob);
    }

    public Blob getBlob() {
        // Reads only the row whose key is 0. A Blob stored under any other key is never returned
        // here.
        return getDaoSession(mContext).getBlobDao().load(0l);
    }

    public DaoMaster getDaoMaster(Context context) {
        if (mDaoMaster == null) {
            DaoMaster.OpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), "nuskin_db",
                    null);
            mDaoMaster = new DaoMaster(helper.getWritableDatabase());
        }
        return mDaoMaster;
    }

    public DaoSession getDaoSession(Context context) {
        if (mDaoSession == null) {
            if (mDaoMaster == null) {
                mDaoMaster = getDaoMaster(context.getApplicationContext());
            }
            mDaoSession = mDaoMaster.newSession();
        }
        return mDaoSession;
    }
}
