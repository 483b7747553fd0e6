// Stand-in for the wristband SDK's com.yc.peddemo.sdk.BleServiceStatusListener (only held by
// BluetoothLeService; no member is called).
package com.yc.peddemo.sdk;

public interface BleServiceStatusListener {
}
