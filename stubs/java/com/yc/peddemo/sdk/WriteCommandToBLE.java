// Stand-in for the wristband SDK's com.yc.peddemo.sdk.WriteCommandToBLE: writes commands to the
// band's write characteristic (or hands them to the linked SimulatedBand). Commands: B2 FA = send
// all stored steps, B3 FA = send all stored sleep, AB n = vibrate n times.
package com.yc.peddemo.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.yc.peddemo.utils.BleUuids;

public class WriteCommandToBLE {
    private static final String TAG = "WriteCommandToBLE";
    // One link for the app; BluetoothLeService's instance sets it, the app's instances write on it.
    private static BluetoothGatt sGatt;

    public WriteCommandToBLE(Context context) {
    }

    public void initBluetoothGatt(BluetoothGatt gatt) {
        sGatt = gatt;
    }

    public void syncAllStepData() {
        write(new byte[]{(byte) 0xB2, (byte) 0xFA});
    }

    public void syncAllSleepData() {
        write(new byte[]{(byte) 0xB3, (byte) 0xFA});
    }

    public void findBand(int times) {
        write(new byte[]{(byte) 0xAB, (byte) times});
    }

    private void write(byte[] command) {
        SimulatedBand band = SimulatedBand.linked();
        if (band != null) {
            band.onCommand(command);
            return;
        }
        if (sGatt == null) {
            Log.w(TAG, "no band connected");
            return;
        }
        for (BluetoothGattService service : sGatt.getServices()) {
            BluetoothGattCharacteristic c = service.getCharacteristic(BleUuids.WRITE_UUID);
            if (c != null) {
                c.setValue(command);
                Log.d(TAG, "write " + sGatt.writeCharacteristic(c));
                return;
            }
        }
        Log.w(TAG, "write characteristic not found");
    }
}
