// Stand-in for the wristband SDK's com.yc.peddemo.sdk.UTESQLOperate: the SDK's local store of the
// band's records, one step row per day and one sleep row per night (keyed by the yyyyMMdd day the
// night ends on).
package com.yc.peddemo.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.yc.pedometer.info.SleepTimeInfo;

public class UTESQLOperate {
    private final SQLiteOpenHelper mHelper;

    public UTESQLOperate(Context context) {
        mHelper = new SQLiteOpenHelper(context.getApplicationContext(), "ute_pedometer.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE step (day TEXT PRIMARY KEY, steps INTEGER)");
                db.execSQL("CREATE TABLE sleep (day TEXT PRIMARY KEY, deep INTEGER, light INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    void saveStep(String day, int steps) {
        ContentValues v = new ContentValues();
        v.put("day", day);
        v.put("steps", steps);
        mHelper.getWritableDatabase().insertWithOnConflict("step", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void saveSleep(String day, int deep, int light) {
        ContentValues v = new ContentValues();
        v.put("day", day);
        v.put("deep", deep);
        v.put("light", light);
        mHelper.getWritableDatabase().insertWithOnConflict("sleep", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Steps of the day yyyyMMdd, 0 when the band sent none. */
    public int queryStepDate(String day) {
        Cursor c = mHelper.getReadableDatabase().rawQuery("SELECT steps FROM step WHERE day = ?", new String[]{day});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Sleep of the nights ending after day from up to day to (yyyyMMdd); null when none. */
    public SleepTimeInfo querySleepInfo(String from, String to) {
        Cursor c = mHelper.getReadableDatabase().rawQuery(
                "SELECT COUNT(*), SUM(deep), SUM(light) FROM sleep WHERE day > ? AND day <= ?", new String[]{from, to});
        try {
            if (!c.moveToFirst() || c.getInt(0) == 0) {
                return null;
            }
            return new SleepTimeInfo(c.getInt(1), c.getInt(2));
        } finally {
            c.close();
        }
    }
}
