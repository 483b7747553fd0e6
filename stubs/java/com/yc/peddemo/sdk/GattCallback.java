// Stand-in for the wristband SDK's com.yc.peddemo.sdk.GattCallback: turns GATT events of the band
// link into BluetoothLeService's state, stored connection preferences and ICallback results, and
// hands notified band packets to the service's reply dispatcher. Everything runs on the main thread.
package com.yc.peddemo.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

class GattCallback extends BluetoothGattCallback {
    private static final String TAG = "GattCallback";
    private final BluetoothLeService mService;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    GattCallback(BluetoothLeService service) {
        mService = service;
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "connected");
                    BluetoothLeService.mBluetoothGatt = gatt;
                    mService.connectFlag = true;
                    mService.writeCommand.initBluetoothGatt(gatt);
                    mService.preferencesEditor.putBoolean("ble_connected", true);
                    if (gatt != null) {
                        mService.preferencesEditor.putString("last_connect_device_address", gatt.getDevice().getAddress());
                        gatt.discoverServices();
                    }
                    mService.preferencesEditor.commit();
                    result(ICallbackStatus.CONNECTED_STATUS);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, "disconnected");
                    mService.connectFlag = false;
                    mService.preferencesEditor.putBoolean("ble_connected", false).commit();
                    // This step exists only in the stub. It detaches the simulated band, so
                    // isLinked turns false and setSteps and setBattery stop sending packets until
                    // a later ConnectTask links it again.
                    SimulatedBand.unlink();
                    mService.closeGatt();
                    result(ICallbackStatus.DISCONNECT_STATUS);
                }
            }
        });
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "onServicesDiscovered status " + status);
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mService.enableCharacteristicNotifications(gatt.getServices(), gatt);
            }
        });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue();
        if (value == null || value.length == 0) {
            return;
        }
        final StringBuilder hex = new StringBuilder(value.length * 2);
        for (byte b : value) {
            hex.append(String.format("%02X", b & 0xff));
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mService.dispatchCommandResult(hex, value);
            }
        });
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (mService.rssiHandler != null && status == BluetoothGatt.GATT_SUCCESS) {
            mService.rssiHandler.obtainMessage(0, rssi, 0).sendToTarget();
        }
    }

    private void result(int status) {
        if (mService.callback != null) {
            mService.callback.OnResult(true, status);
        }
    }
}
