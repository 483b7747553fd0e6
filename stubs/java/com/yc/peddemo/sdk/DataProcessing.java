// Stand-in for the wristband SDK's com.yc.peddemo.sdk.DataProcessing: parses the band's packets
// (as sent by SimulatedBand), stores them through UTESQLOperate and tells the step/sleep listeners.
// Packets: B1 s2 s1 s0 = today's steps; B2 yy MM dd s2 s1 s0 = a day's steps, B2 FD = end;
// B3/B4 yy MM dd deepH deepL lightH lightL = a night's sleep minutes, B3 FD = end; A1 + ASCII =
// firmware version; A2 n = battery %; AA n = sport mode flag; E5/E6 n = heart rate.
package com.yc.peddemo.sdk;

import android.content.Context;
import android.util.Log;

import com.yc.peddemo.utils.CalendarUtils;

import java.util.Locale;

public class DataProcessing {
    private static final String TAG = "DataProcessing";
    private static final float STRIDE_KM = 0.0007f;
    private static final float KCAL_PER_STEP = 0.04f;
    private static DataProcessing sInstance;
    private final UTESQLOperate mSQLOperate;
    private StepChangeListener mStepListener;
    private SleepChangeListener mSleepListener;

    private DataProcessing(Context context) {
        mSQLOperate = new UTESQLOperate(context);
    }

    public static synchronized DataProcessing getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DataProcessing(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setOnStepChangeListener(StepChangeListener listener) {
        mStepListener = listener;
    }

    public void setOnSleepChangeListener(SleepChangeListener listener) {
        mSleepListener = listener;
    }

    public void stepRealTimeDataOperate(byte[] value) {
        mSQLOperate.saveStep(CalendarUtils.getCalendar(0), u24(value, 1));
        notifySteps();
    }

    /** The end packet (B2FD) reports today's stored steps to the listener. */
    public void stepOffLineDataOperate(byte[] value, String errorCommand, StringBuilder hex) {
        if ("B2FD".equals(errorCommand)) {
            notifySteps();
            return;
        }
        mSQLOperate.saveStep(day(value), u24(value, 4));
    }

    public void sleepRealTimeDataOperate(byte[] value) {
        mSQLOperate.saveSleep(day(value), u16(value, 4), u16(value, 6));
        notifySleep();
    }

    public void sleepOffLineDataOperate(byte[] value, String errorCommand, StringBuilder hex) {
        if ("B3FD".equals(errorCommand)) {
            notifySleep();
            return;
        }
        mSQLOperate.saveSleep(day(value), u16(value, 4), u16(value, 6));
    }

    /** hex is the whole reply: "A1" followed by the version's ASCII bytes. */
    public String getBleVersion(String hex) {
        StringBuilder version = new StringBuilder();
        for (int i = 2; i + 1 < hex.length(); i += 2) {
            version.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return version.toString();
    }

    public boolean getBleStepAndSleepStatus(byte[] value) {
        return value.length > 1 && value[1] != 0;
    }

    public int getBleBattery(byte[] value) {
        return value.length > 1 ? value[1] & 0xff : -1;
    }

    public void rateRealTimeDataOperate(byte[] value) {
        Log.i(TAG, "heart rate " + (value[1] & 0xff));
    }

    public void rateOffLineDataOperate(byte[] value) {
        Log.i(TAG, "stored heart rate " + (value[1] & 0xff));
    }

    private void notifySteps() {
        int steps = mSQLOperate.queryStepDate(CalendarUtils.getCalendar(0));
        if (mStepListener != null) {
            mStepListener.onStepChange(steps, steps * STRIDE_KM, (int) (steps * KCAL_PER_STEP));
        }
    }

    private void notifySleep() {
        if (mSleepListener != null) {
            mSleepListener.onSleepChange();
        }
    }

    private static String day(byte[] v) {
        return String.format(Locale.US, "%04d%02d%02d", 2000 + (v[1] & 0xff), v[2] & 0xff, v[3] & 0xff);
    }

    private static int u16(byte[] v, int i) {
        return (v[i] & 0xff) << 8 | (v[i + 1] & 0xff);
    }

    private static int u24(byte[] v, int i) {
        return (v[i] & 0xff) << 16 | u16(v, i + 1);
    }
}
