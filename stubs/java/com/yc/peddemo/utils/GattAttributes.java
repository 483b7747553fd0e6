// Stand-in for the wristband SDK's com.yc.peddemo.utils.GattAttributes (GATT UUID strings).
package com.yc.peddemo.utils;

public class GattAttributes {
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    public static final String SAMPLE128 = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String ALERT = "00002a06-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
