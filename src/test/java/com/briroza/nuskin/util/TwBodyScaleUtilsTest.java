/*
 * Checks the byte-level parsers in TwBodyScaleUtils. A feature packet gives resolutions that then
 * scale the raw values of a weight packet. The extended packet reads each field only under its own
 * flag. Timestamp and user fields are read in order, and packets that are too short give null.
 * Results come back as string maps, so the expected values are text whose form depends on the
 * default locale, which setUp saves and tearDown restores.
 */
package com.briroza.nuskin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TwBodyScaleUtilsTest {

    private Locale mLocale;

    @Before
    public void setUp() {
        mLocale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    @Test
    public void weightPacketIsScaledByTheFeatureResolution() {
        // Locale.US fixes the decimal point in the formatted numbers.
        Locale.setDefault(Locale.US);
        // Resolution 7 (0.005 kg), BMI supported, height resolution 1 (0.01 m).
        Map<String, String> feature = TwBodyScaleUtils.unpackWeightFeature(new byte[]{(byte) 0xBC, 0, 0, 0});
        assertEquals("7", feature.get("weightMeasureResolution"));
        assertEquals("1", feature.get("heightMeasureResolution"));

        // flags: BMI block present; mass 14000 (0x36B0), BMI 235, height 175.
        byte[] packet = {0x08, (byte) 0xB0, 0x36, (byte) 235, 0, (byte) 175, 0};
        // Traced: 14000 × 0.005 = 70.0 kg, BMI 235 × 0.1 = 23.5, and height 175 × 0.01 = 1.75,
        // which is shown with one decimal as 1.8.
        Map<String, String> m = TwBodyScaleUtils.unpackWeightMeasurement(feature, packet);
        assertEquals("70.0", m.get("weight"));
        assertEquals("23.5", m.get("bmi"));
        assertEquals("1.8", m.get("height"));
        // The timestamp flag is not set, so no timestamp key is added.
        assertFalse(m.containsKey("timestamp"));
    }

    @Test
    public void extendedPacketReadsVisceralFatAndBoneMassEachUnderItsOwnFlag() {
        Locale.setDefault(Locale.US);
        // visceral fat flag (0x10) alone: one byte, 12.
        Map<String, String> m = TwBodyScaleUtils.unpackBodyExtMeasurement(new byte[]{0x10, 0, 12});
        assertEquals("12.0", m.get("visceralfat"));
        assertFalse(m.containsKey("boneMass"));
        // bone mass flag (0x20) alone: two bytes, 25 in 0.1 steps.
        m = TwBodyScaleUtils.unpackBodyExtMeasurement(new byte[]{0x20, 0, 25, 0});
        assertEquals("2.5", m.get("boneMass"));
    }

    @Test
    public void timestampAndUserAreReadInOrderAndShortPacketsGiveNull() {
        // timestamp + multi-user flags; year 2020, month byte 3, day 4, 5:06:07, user 9.
        byte[] packet = {0x06, 100, 0, (byte) 0xE4, 0x07, 3, 4, 5, 6, 7, 9};
        // A null feature map is accepted here. No weight key comes out of this packet.
        Map<String, String> m = TwBodyScaleUtils.unpackWeightMeasurement(null, packet);
        assertEquals("2020-2-4 5:6:7", m.get("timestamp"));
        assertEquals("9", m.get("userID"));
        assertFalse(m.containsKey("weight"));

        byte[] cut = new byte[packet.length - 1];
        System.arraycopy(packet, 0, cut, 0, cut.length);
        // Dropping the last byte leaves the user field short, and the whole result is null rather
        // than a partial map. A feature packet of 3 bytes, one short of the 4 used above, is null
        // as well.
        assertNull(TwBodyScaleUtils.unpackWeightMeasurement(null, cut));
        assertNull(TwBodyScaleUtils.unpackWeightFeature(new byte[3]));
    }
}
