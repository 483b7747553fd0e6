// Stand-in for the scale SDK's jp.co.synonor.comm.ble.TNTMeasurementInformation: one body
// composition record of the scale. Values are the scale's decimal texts (kg, %, kcal, level).
package jp.co.synonor.comm.ble;

import java.nio.charset.Charset;

public class TNTMeasurementInformation {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final String mWeight, mBodyFat, mVisceralFat, mBoneMass, mMuscleMass, mBasalMetabolicRate,
            mBodyMassIndex, mBodyWater;
    private final int mMetabolicAge;

    /** A record as the scale measures it (SimulatedScale.stepOn takes one). */
    public TNTMeasurementInformation(String weight, String bodyFat, String visceralFat, String boneMass,
                                     String muscleMass, String basalMetabolicRate, String bodyMassIndex,
                                     String bodyWater, int metabolicAge) {
        mWeight = weight;
        mBodyFat = bodyFat;
        mVisceralFat = visceralFat;
        mBoneMass = boneMass;
        mMuscleMass = muscleMass;
        mBasalMetabolicRate = basalMetabolicRate;
        mBodyMassIndex = bodyMassIndex;
        mBodyWater = bodyWater;
        mMetabolicAge = metabolicAge;
    }

    byte[] encode() {
        return (mWeight + ";" + mBodyFat + ";" + mVisceralFat + ";" + mBoneMass + ";" + mMuscleMass + ";"
                + mBasalMetabolicRate + ";" + mBodyMassIndex + ";" + mBodyWater + ";" + mMetabolicAge).getBytes(UTF8);
    }

    static TNTMeasurementInformation parse(byte[] data) {
        String[] f = new String(data, UTF8).split(";", -1);
        return new TNTMeasurementInformation(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], Integer.parseInt(f[8]));
    }

    public String getWeight() {
        return mWeight;
    }

    public String getBodyFat() {
        return mBodyFat;
    }

    public String getVisceralFat() {
        return mVisceralFat;
    }

    public String getBoneMass() {
        return mBoneMass;
    }

    public String getMuscleMass() {
        return mMuscleMass;
    }

    public String getBasalMetabolicRate() {
        return mBasalMetabolicRate;
    }

    public String getBodyMassIndex() {
        return mBodyMassIndex;
    }

    public String getBodyWater() {
        return mBodyWater;
    }

    public int getMetabolicAge() {
        return mMetabolicAge;
    }
}
