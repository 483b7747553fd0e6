// Stand-in for the wristband SDK's com.yc.peddemo.sdk.DeviceScanInterfacer (scan results).
package com.yc.peddemo.sdk;

import android.bluetooth.BluetoothDevice;

public interface DeviceScanInterfacer {
    void LeScanCallback(BluetoothDevice device, int rssi);
}
