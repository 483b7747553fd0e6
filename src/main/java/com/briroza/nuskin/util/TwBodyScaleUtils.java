/*
 * Decodes little-endian byte payloads from a body scale into ordered string maps. Three feature
 * parsers turn a 4-byte capability field into 0/1 flags and resolution codes. Three measurement
 * parsers read a flag field, then walk the payload with a running offset, reading only the fields
 * whose flags are set. The weight and body measurement parsers take the map returned by the
 * matching feature parser and use its resolution codes to scale raw masses and heights; with a
 * null map they return only fields that need no scaling. Parsers return null for a wrong-length
 * payload or one too short for a field they read.
 */
package com.briroza.nuskin.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stateless holder of static parsers; each builds a LinkedHashMap, so keys come out in the order
 * the fields were decoded.
 */
public class TwBodyScaleUtils {

    /**
     * 解析体重秤特征
     *
     * @param bytes    特征
     * @return Map<String       ,               String> 特征对象
     */
    public static Map<String, String> unpackWeightFeature(byte[] bytes) {
        // Only exactly 4 bytes are accepted and any other length yields null; a null array throws
        // NullPointerException here.
        if (bytes.length != 4) {
            return null;
        }

        Map<String, String> retMap = new LinkedHashMap<String, String>();

        // Each flag is masked and shifted down to bit 0, so its value is the string "0" or "1".
        retMap.put("timeStampSupported", String.valueOf(bytes[0] & 0x01));
        retMap.put("multipleUsersSupported", String.valueOf((bytes[0] & 0x02) >> 1));
        retMap.put("BMISupported", String.valueOf((bytes[0] & 0x04) >> 2));
        // Bits 3–6 of byte 0 form a weight resolution code from 0 to 15; unpackWeightMeasurement
        // maps only codes 1–7 to a step size.
        retMap.put("weightMeasureResolution", String.valueOf((bytes[0] & 0x78) >> 3));
        // The height code is three bits split across bytes: bits 0–1 of byte 1 become the high
        // bits and bit 7 of byte 0 the low bit. Example: byte 0 = 0x98 and byte 1 = 0x01 give (1
        // << 1) + 1 = 3, and the same byte 0 gives weight code 0x18 >> 3 = 3.
        retMap.put("heightMeasureResolution", String.valueOf(((bytes[1] & 0x03) << 1) + ((bytes[0] & 0x80) >> 7)));

        return retMap;
    }

    /**
     * The same 4-byte rule applies; byte 0 and the low bits of byte 1 hold one flag per body
     * field, and the mass code goes under massMeasureResolution, the key unpackBodyMeasurement
     * reads.
     */
    public static Map<String, String> unpackBodyFeature(byte[] bytes) {
        if (bytes.length != 4) {
            return null;
        }

        Map<String, String> retMap = new LinkedHashMap<String, String>();

        retMap.put("timeStampSupported", String.valueOf(bytes[0] & 0x01));
        retMap.put("multipleUsersSupported", String.valueOf((bytes[0] & 0x02) >> 1));
        retMap.put("basalMetabolismSupported", String.valueOf((bytes[0] & 0x04) >> 2));
        retMap.put("musclePercentAgeSupported", String.valueOf((bytes[0] & 0x08) >> 3));
        retMap.put("muscleMassSupported", String.valueOf((bytes[0] & 0x10) >> 4));
        retMap.put("fatFreeMassSupported", String.valueOf((bytes[0] & 0x20) >> 5));
        retMap.put("softLeanMassSupported", String.valueOf((bytes[0] & 0x40) >> 6));
        retMap.put("bodyWaterMassSupported", String.valueOf((bytes[0] & 0x80) >> 7));

        retMap.put("impedanceSupported", String.valueOf(bytes[1] & 0x01));
        retMap.put("weightSupported", String.valueOf((bytes[1] & 0x02) >> 1));
        retMap.put("heightSupported", String.valueOf((bytes[1] & 0x04) >> 2));
        // Same bit layout as the weight code, one byte later: bits 3–6 of byte 1.
        retMap.put("massMeasureResolution", String.valueOf((bytes[1] & 0x78) >> 3));
        // The height code again straddles a byte boundary, with bits 0–1 of byte 2 high and bit 7
        // of byte 1 low; byte 3 is never read.
        retMap.put("heightMeasureResolution", String.valueOf(((bytes[2] & 0x03) << 1) + ((bytes[1] & 0x80) >> 7)));

        return retMap;
    }

    /**
     * Only bits 0–4 of byte 0 are decoded; bytes 1–3 are not read, but the length must still be 4.
     */
    public static Map<String, String> unpackBodyExtFeature(byte[] bytes) {
        if (bytes.length != 4) {
            return null;
        }

        Map<String, String> retMap = new LinkedHashMap<String, String>();

        retMap.put("VATSupported", String.valueOf(bytes[0] & 0x01));
        retMap.put("metabolicAgeSupported", String.valueOf((bytes[0] & 0x02) >> 1));
        retMap.put("SATRSupported", String.valueOf((bytes[0] & 0x04) >> 2));
        retMap.put("visceralfatSupported", String.valueOf((bytes[0] & 0x08) >> 3));
        retMap.put("boneMassSupported", String.valueOf((bytes[0] & 0x10) >> 4));

        return retMap;
    }

    /**
     * 解析体重秤测量值
     *
     * @param feature 特征对象
     * @param bytes   测量值
     * @return Map<String       ,               String> 测量值
     */
    public static Map<String, String> unpackWeightMeasurement(Map<String, String> feature, byte[] bytes) {
        // Three bytes is the minimum: one flag byte plus a 16-bit mass.
        if (bytes.length < 3) {
            return null;
        }

        Map<String, String> measureMap = new LinkedHashMap<>();

        // 1. parser flag
        String massPrefix = "kg";
        String lengthPrefix = "m";
        // Bit 0 selects units: when it is set, pounds and inches are used, which picks the second
        // multiplier in each switch below.
        if ((bytes[0] & 0x01) != 0) {// imperial units
            massPrefix = "lb";
            lengthPrefix = "in";
        }

        // Bits 1–3 say which optional fields follow the mass; they are read in this order because
        // each one shifts the offset of the next.
        int timeStampSupported = (bytes[0] & 0xff & 0x02) >> 1;
        int multipleUsersSupported = (bytes[0] & 0xff & 0x04) >> 2;
        int BMISupported = (bytes[0] & 0xff & 0x08) >> 3;

        // 2. parser mass
        float mass = (bytes[1] & 0xff) + ((bytes[2] & 0xff) * 256);
        // The mass is the little-endian 16-bit value in bytes 1–2 (low + high × 256), e.g. 0x2C,
        // 0x01 gives 300; index now points past it.
        int index = 3;

        // 3. parser timestamp
        String timeStamp = null;
        if (timeStampSupported == 1) {
            // The timestamp fills bytes 3–9, so 10 bytes are needed.
            if (bytes.length < 10) {
                return null;
            }
            // Builds year-month-day hour:minute:second from a little-endian year and single bytes,
            // with no zero padding; the month byte is reduced by one, so a month byte of 1 prints
            // as 0.
            timeStamp = (bytes[3] & 0xff) + ((bytes[4] & 0xff) * 256) + "-" + ((bytes[5] & 0xff) - 1) + "-" + (bytes[6] & 0xff)
                    + " " + (bytes[7] & 0xff) + ":" + (bytes[8] & 0xff) + ":" + (bytes[9] & 0xff);
            measureMap.put("timestamp", timeStamp);
            index = 10;
        }

        // 4. parser multi-user
        String userID = null;
        if (multipleUsersSupported == 1) {
            // The user ID is one unsigned byte at the current offset, from 0 to 255.
            if (bytes.length < index + 1) {
                return null;
            }
            userID = String.valueOf(bytes[index] & 0xff);
            measureMap.put("userID", userID);
            index++;
        }

        // 5. parser BMI & Height
        float bmi = 0;
        float height = 0;

        if (BMISupported == 1) {
            // BMI and height arrive together as two 16-bit values, so four bytes must remain.
            if (bytes.length < index + 4) {
                return null;
            }
            bmi = (bytes[index] & 0xff) + ((bytes[index + 1] & 0xff) * 256);
            index += 2;

            height = (bytes[index] & 0xff) + ((bytes[index + 1] & 0xff) * 256);
            index += 2;
        }

        // Without a feature map no scaling codes are known, so weight, BMI and height are left out
        // and only timestamp and user ID can appear.
        if (feature != null) {
            // 6. deal weight
            int massMeasureResolution = Integer.valueOf(feature.get("weightMeasureResolution"));
            double m = 1.0d;
            // Codes 1–7 pick a step per raw unit in kg or lb; code 0 and codes 8–15 keep the
            // multiplier at 1.0, leaving the raw count. Example: raw 300 with code 3 in kg gives
            // 300 × 0.1 = 30.0.
            switch (massMeasureResolution) {
                case 1:
                    m = (massPrefix.equals("kg")) ? (0.5d) : (1.0d);
                    break;
                case 2:
                    m = (massPrefix.equals("kg")) ? (0.2d) : (0.5d);
                    break;
                case 3:
                    m = (massPrefix.equals("kg")) ? (0.1d) : (0.2d);
                    break;
                case 4:
                    m = (massPrefix.equals("kg")) ? (0.05d) : (0.1d);
                    break;
                case 5:
                    m = (massPrefix.equals("kg")) ? (0.02d) : (0.05d);
                    break;
                case 6:
                    m = (massPrefix.equals("kg")) ? (0.01d) : (0.02d);
                    break;
                case 7:
                    m = (massPrefix.equals("kg")) ? (0.005d) : (0.01d);
                    break;
            }
            // The result is formatted to one decimal, so steps finer than 0.1 are rounded in the
            // string.
            measureMap.put("weight", String.format("%.1f", (float) (mass * m)));

            // 7. deal length
            if (BMISupported == 1) {
                int heightMeasureResolution = Integer.valueOf(feature.get("heightMeasureResolution"));
                // The multiplier is reset because m still holds the mass step; height codes 1–3
                // map to a step in metres or inches, and any other code keeps 1.0.
                m = 1.0d;
                switch (heightMeasureResolution) {
                    case 1:
                        m = (lengthPrefix.equals("m")) ? (0.01d) : (1.0d);
                        break;
                    case 2:
                        m = (lengthPrefix.equals("m")) ? (0.005d) : (0.5d);
                        break;
                    case 3:
                        m = (lengthPrefix.equals("m")) ? (0.001d) : (0.1d);
                        break;
                }
                // BMI is always in tenths whatever the resolution code, e.g. raw 235 gives "23.5".
                measureMap.put("bmi", String.format("%.1f", (float) (bmi * 0.1d)));
                measureMap.put("height", String.format("%.1f", (float) (height * m)));
            }
        }

        return measureMap;
    }

    public static Map<String, String> unpackBodyMeasurement(Map<String, String> feature, byte[] bytes) {
        // Four bytes is the minimum: a two-byte flag field and the 16-bit body fat value.
        if (bytes.length < 4) {
            return null;
        }

        Map<String, String> measureMap = new LinkedHashMap<>();

        // 1. parser flag
        String massPrefix = "kg";
        String lengthPrefix = "m";
        if (((bytes[0] & 0xff) & 0x01) != 0) {// imperial units
            massPrefix = "lb";
            lengthPrefix = "in";
        }

        // The flags span bytes 0 and 1, and their fields follow in bit order, each step below
        // adding its width to index.
        int timeStampSupported = ((bytes[0] & 0xff) & 0x02) >> 1;
        int multipleUsersSupported = ((bytes[0] & 0xff) & 0x04) >> 2;
        int basalMetabolismSupported = ((bytes[0] & 0xff) & 0x08) >> 3;
        int musclePercentAgeSupported = ((bytes[0] & 0xff) & 0x10) >> 4;
        int muscleMassSupported = ((bytes[0] & 0xff) & 0x20) >> 5;
        int fatFreeMassSupported = ((bytes[0] & 0xff) & 0x40) >> 6;
        int softLeanMassSupported = ((bytes[0] & 0xff) & 0x80) >> 7;

        // These positions differ from unpackBodyFeature because the flag word starts with the
        // units bit, so each field flag sits one place higher.
        int bodyWaterMassSupported = ((bytes[1] & 0xff) & 0x01);
        int impedanceSupported = ((bytes[1] & 0xff) & 0x02) >> 1;
        int weightSupported = ((bytes[1] & 0xff) & 0x04) >> 2;
        int heightSupported = ((bytes[1] & 0xff) & 0x08) >> 3;

        // 2. parse body fat percentage
        float fat = (float) (((bytes[2] & 0xff) + ((bytes[3] & 0xff) * 256)) * 0.1d);
        // Body fat is in tenths of a percent and always present, e.g. 0xFA, 0x00 gives 250,
        // printed as "25.0".
        measureMap.put("bodyfatPercentage", String.format("%.1f", fat));
        int index = 4;

        // 3. parse timestamp
        String timeStamp = null;
        if (timeStampSupported == 1) {
            // The timestamp fills bytes 4–10, so 11 bytes are needed.
            if (bytes.length < 11) {
                return null;
            }
            timeStamp = (bytes[4] & 0xff) + ((bytes[5] & 0xff) * 256) + "-" + ((bytes[6] & 0xff) - 1) + "-" + (bytes[7] & 0xff)
                    + " " + (bytes[8] & 0xff) + ":" + (bytes[9] & 0xff) + ":" + (bytes[10] & 0xff);
            measureMap.put("timestamp", timeStamp);
            index = 11;
        }

        // 4. parse multi-user
        String userID = null;
        if (multipleUsersSupported == 1) {
            if (bytes.length < index + 1) {
                return null;
            }
            userID = String.valueOf(bytes[index] & 0xff);
            measureMap.put("userID", userID);
            index++;
        }

        // 5. parse basalMetabolism
        float basalMetabolism = 0;
        if (basalMetabolismSupported == 1) {
            // Each two-byte field checks that two bytes remain at index before reading it.
            if (bytes.length < index + 2) {
                return null;
            }
            basalMetabolism = (bytes[index] & 0xff) + (bytes[index + 1] & 0xff) * 256;
            // Basal metabolism is stored unscaled, only printed with one decimal.
            measureMap.put("basalMetabolosm", String.format("%.1f", basalMetabolism));
            index += 2;
        }

        // 6. skip musclePercentAge
        if (musclePercentAgeSupported == 1) {
            // Skipped fields advance index without a length check; the checks on later fields
            // cover those bytes.
            index += 2;
        }

        // 7. parse muscleMass
        float muscleMass = 0;
        if (muscleMassSupported == 1) {
            if (bytes.length < index + 2) {
                return null;
            }
            // Raw masses stay unscaled until the feature map's resolution code is applied below.
            muscleMass = (bytes[index] & 0xff) + (bytes[index + 1] & 0xff) * 256;
            index += 2;
        }

        // 8. parse fatFreeMass
        float fatFreeMass = 0;
        if (fatFreeMassSupported == 1) {
            if (bytes.length < index + 2) {
                return null;
            }
            fatFreeMass = (bytes[index] & 0xff) + (bytes[index + 1] & 0xff) * 256;
            index += 2;
        }

        // 9. parse softLeanMassSupported
        float softLeanMass = 0;
        if (softLeanMassSupported == 1) {
            if (bytes.length < index + 2) {
                return null;
            }
            softLeanMass = (bytes[index] & 0xff) + (bytes[index + 1] & 0xff) * 256;
            index += 2;
        }

        // 10. parse bodyWaterMassSupported
        float bodyWaterMass = 0;
        if (bodyWaterMassSupported == 1) {
            if (bytes.length < index + 2) {
                return null;
            }
            bodyWaterMass = (bytes[index] & 0xff) + (bytes[index + 1] & 0xff) * 256;
            index += 2;
        }

        // 11. skip impedance
        if (impedanceSupported == 1) {
            index += 2;
        }

        // 12. parse weightSupported
        float weight = 0;
        if (weightSupported == 1) {
            if (bytes.length < index + 2) {
                return null;
            }
            weight = (bytes[index] & 0xff) + (bytes[index + 1] & 0xff) * 256;
            index += 2;
        }

        // 13. parse heightSupported
        float height = 0;
        if (heightSupported == 1) {
            if (bytes.length < index + 2) {
                return null;
            }
            // Height is the last field, so index is not advanced.
            height = (bytes[index] & 0xff) + (bytes[index + 1] & 0xff) * 256;
        }

        // Without a feature map only body fat, timestamp, user ID and basal metabolism appear; the
        // raw masses and height are dropped.
        if (feature != null) {
            // deal weight
            double weightM = 1.0d;
            // The key must come from unpackBodyFeature; one mass step is shared by muscle,
            // fat-free, soft lean, body water and weight.
            int massMeasureResolution = Integer.valueOf(feature.get("massMeasureResolution"));
            switch (massMeasureResolution) {
                case 1:
                    weightM = (massPrefix.equals("kg")) ? (0.5d) : (1.0d);
                    break;
                case 2:
                    weightM = (massPrefix.equals("kg")) ? (0.2d) : (0.5d);
                    break;
                case 3:
                    weightM = (massPrefix.equals("kg")) ? (0.1d) : (0.2d);
                    break;
                case 4:
                    weightM = (massPrefix.equals("kg")) ? (0.05d) : (0.1d);
                    break;
                case 5:
                    weightM = (massPrefix.equals("kg")) ? (0.02d) : (0.05d);
                    break;
                case 6:
                    weightM = (massPrefix.equals("kg")) ? (0.01d) : (0.02d);
                    break;
                case 7:
                    weightM = (massPrefix.equals("kg")) ? (0.005d) : (0.01d);
                    break;
            }

            // Each mass is written only when its flag was set, so the zero left by an absent field
            // never appears.
            if (muscleMassSupported == 1) {
                measureMap.put("muscleMass", String.format("%.1f", (float) (muscleMass * weightM)));
            }

            if (fatFreeMassSupported == 1) {
                measureMap.put("fatFreeMass", String.format("%.1f", (float) (fatFreeMass * weightM)));
            }

            if (softLeanMassSupported == 1) {
                measureMap.put("softLeanMass", String.format("%.1f", (float) (softLeanMass * weightM)));
            }

            if (bodyWaterMassSupported == 1) {
                measureMap.put("bodyWaterMass", String.format("%.1f", (float) (bodyWaterMass * weightM)));
            }

            if (weightSupported == 1) {
                measureMap.put("weight", String.format("%.1f", (float) (weight * weightM)));
            }

            // deal length
            double heightM = 1.0d;
            if (heightSupported == 1) {
                // Height codes outside 1–3 leave heightM at 1.0, so the raw value is printed.
                int heightRsolutionIndex = Integer.valueOf(feature.get("heightMeasureResolution"));
                switch (heightRsolutionIndex) {
                    case 1:
                        heightM = (lengthPrefix.equals("m")) ? (0.01d) : (1.0d);
                        break;
                    case 2:
                        heightM = (lengthPrefix.equals("m")) ? (0.005d) : (0.5d);
                        break;
                    case 3:
                        heightM = (lengthPrefix.equals("m")) ? (0.001d) : (0.1d);
                        break;
                }
                measureMap.put("height", String.format("%.1f", (float) (height * heightM)));
            }
        }
        return measureMap;
    }

    public static Map<String, String> unpackBodyExtMeasurement(byte[] bytes) {
        // Three bytes is the minimum; the fields start at offset 2, after a two-byte flag field
        // whose second byte is not read.
        if (bytes.length < 3) {
            return null;
        }

        Map<String, String> measureMap = new LinkedHashMap<>();

        // 1. parser flag
        int VATSupported = (bytes[0] & 0xff) & 0x01;
        int metabolicAgeSupported = ((bytes[0] & 0xff) & 0x02) >> 1;
        int SATRSupported = ((bytes[0] & 0xff) & 0x04) >> 2;
        int visceralfatSupported = ((bytes[0] & 0xff) & 0x08) >> 3;
        int boneMassSupported = ((bytes[0] & 0xff) & 0x10) >> 4;
        int reserved = ((bytes[0] & 0xff) & 0x20) >> 5;

        // Fields follow the flag bytes in bit order, from bit 1 up to bit 5.
        int index = 2;

        float metabolicAge = 0;// 代谢年龄
        if (metabolicAgeSupported == 1) {
            if (bytes.length < index + 2) {
                return null;
            }
            // Each two-byte field is little-endian and scaled by 0.1, e.g. 0x64, 0x00 gives 100,
            // printed as "10.0".
            metabolicAge = (float) ((bytes[index] & 0xff) + ((bytes[index + 1] & 0xff) * 256));
            index += 2;

            measureMap.put("VAT", String.format("%.1f", (float) (metabolicAge * 0.1d)));
        }


        if (SATRSupported == 1) {
            if (bytes.length < index + 2) {
                return null;
            }
            // The same local holds this second value, which is stored under metabolicAge.
            metabolicAge = (float) ((bytes[index] & 0xff) + ((bytes[index + 1] & 0xff) * 256));
            index += 2;

            measureMap.put("metabolicAge", String.format("%.1f", (float) (metabolicAge * 0.1d)));
        }

        if (visceralfatSupported == 1) {
            if (bytes.length < index + 2) {
                return null;
            }
            float SATR = (float) ((bytes[index] & 0xff) + ((bytes[index + 1] & 0xff) * 256));
            index += 2;

            measureMap.put("SATR", String.format("%.1f", (float) (SATR * 0.1d)));
        }

        if (boneMassSupported == 1) {
            if (bytes.length < index + 1) {
                return null;
            }
            // The bit 4 field is a single unsigned byte, printed without scaling.
            measureMap.put("visceralfat", String.format("%.1f", (float) (bytes[index] & 0xff)));
            index++;
        }

        // Bit 5 adds a final 16-bit value in tenths, stored under boneMass.
        if (reserved == 1) {
            if (bytes.length < index + 2) {
                return null;
            }
            float boneMass = (float) ((bytes[index] & 0xff) + ((bytes[index + 1] & 0xff) * 256));
            index += 2;

            measureMap.put("boneMass", String.format("%.1f", (float) (boneMass * 0.1d)));
        }

        return measureMap;
    }
}
