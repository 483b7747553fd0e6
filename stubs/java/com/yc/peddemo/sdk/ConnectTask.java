// Stand-in for the wristband SDK's com.yc.peddemo.sdk.ConnectTask: opens the GATT link that
// BluetoothLeService.connect scheduled. A SimulatedBand with that address answers on the link.
package com.yc.peddemo.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

class ConnectTask implements Runnable {
    private final BluetoothLeService mService;
    private final BluetoothDevice mDevice;

    ConnectTask(BluetoothLeService service, BluetoothDevice device) {
        mService = service;
        mDevice = device;
    }

    @Override
    public void run() {
        Log.d("ConnectTask", "connectGatt " + mDevice.getAddress());
        BluetoothGatt gatt = mDevice.connectGatt(mService, false, mService.gattCallback);
        BluetoothLeService.mBluetoothGatt = gatt;
        SimulatedBand band = SimulatedBand.find(mDevice.getAddress());
        if (band != null) {
            band.link(mService.gattCallback, gatt);
        }
    }
}
