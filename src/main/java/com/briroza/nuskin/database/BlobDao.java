/*
 * Maps Blob entities to the BLOB table, with column 0 as the nullable long key _id and column 1 as
 * the text UPLOAD_URL. AbstractDao calls bindValues to fill insert and update statements, readKey
 * and readEntity to build or refill entities from a cursor at a given column offset, and
 * updateKeyAfterInsert to copy the new row id back.
 */
package com.briroza.nuskin.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.briroza.nuskin.model.Blob;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "BLOB".
 */
public class BlobDao extends AbstractDao<Blob, Long> {

    public static final String TABLENAME = "BLOB";

    /**
     * Properties of entity Blob.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks this as the primary key, and ordinal 0 matches the column index that
         * bindValues and readEntity use.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UploadUrl = new Property(1, String.class, "uploadUrl", false, "UPLOAD_URL");
    }

    public BlobDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"BLOB\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"UPLOAD_URL\" TEXT);"); // 1: uploadUrl
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BLOB\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Blob entity) {
        // Needed because null fields are not bound below; without clearing, a reused statement
        // would keep the previous entity's value, and with it a skipped parameter is bound as
        // NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves _id NULL on insert, and SQLite then picks the row id itself,
            // because an INTEGER PRIMARY KEY column aliases the rowid.
            stmt.bindLong(1, id);
        }

        String uploadUrl = entity.getUploadUrl();
        if (uploadUrl != null) {
            stmt.bindString(2, uploadUrl);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets this table's columns start partway through a wider cursor; offset 0
        // reads _id from the first column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Blob readEntity(Cursor cursor, int offset) {
        Blob entity = new Blob( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // uploadUrl
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Blob entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUploadUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected Long updateKeyAfterInsert(Blob entity, long rowId) {
        // For an INTEGER PRIMARY KEY table the insert's rowId is the _id value, so the entity now
        // carries its stored key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Blob entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True lets AbstractDao refill or update an existing entity instance from the database.
        return true;
    }

}
