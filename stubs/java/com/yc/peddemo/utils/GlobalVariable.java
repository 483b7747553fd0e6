// Stand-in for the wristband SDK's com.yc.peddemo.utils.GlobalVariable (shared names).
package com.yc.peddemo.utils;

public class GlobalVariable {
    public static final String SettingSP = "SettingSP";
    public static final String READ_BATTERY_ACTION = "com.yc.peddemo.READ_BATTERY_ACTION";
    public static final String READ_BLE_VERSION_ACTION = "com.yc.peddemo.READ_BLE_VERSION_ACTION";
}
