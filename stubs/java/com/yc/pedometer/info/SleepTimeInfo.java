// Stand-in for the wristband SDK's com.yc.pedometer.info.SleepTimeInfo: sleep minutes in a window.
package com.yc.pedometer.info;

public class SleepTimeInfo {
    private final int mDeepTime;
    private final int mLightTime;

    public SleepTimeInfo(int deepTime, int lightTime) {
        mDeepTime = deepTime;
        mLightTime = lightTime;
    }

    public int getDeepTime() {
        return mDeepTime;
    }

    public int getLightTime() {
        return mLightTime;
    }
}
