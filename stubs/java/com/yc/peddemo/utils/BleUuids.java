// Stand-in for the wristband SDK's com.yc.peddemo.utils.BleUuids: the band's notify (band to
// phone) and write (phone to band) characteristics.
package com.yc.peddemo.utils;

import java.util.UUID;

public class BleUuids {
    public static final UUID NOTIFY_UUID = UUID.fromString("000033f1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("000033f3-0000-1000-8000-00805f9b34fb");
}
