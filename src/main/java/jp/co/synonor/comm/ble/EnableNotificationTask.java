/*
 * Turns on notifications from the server Tx characteristic in two steps:
 * setCharacteristicNotification enables them locally, then ENABLE_NOTIFICATION_VALUE is written to
 * the characteristic's config descriptor so the device starts sending. The descriptor is stored in
 * the peripheral's configDescriptor, where the descriptor read tasks pick it up. Only an accepted
 * descriptor write returns early; every other path reaches failConnection with code 5.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

final class EnableNotificationTask implements Runnable {
    private TNTBLEPeripheral peripheral;

    EnableNotificationTask(TNTBLEPeripheral peripheral) {
        this.peripheral = peripheral;
    }

    @Override
    public final void run() {
        this.peripheral.pendingTasks.remove(this);
        if (this.peripheral.gatt.setCharacteristicNotification(this.peripheral.serverTxCharacteristic, true)) {
            Log.d("TNTBLE", "enabled notification from Server_Tx");
            this.peripheral.configDescriptor = this.peripheral.serverTxCharacteristic.getDescriptor(TNTBLEPeripheral.CONFIG_DESCRIPTOR_UUID);
            String errorMsg;
            if (this.peripheral.configDescriptor != null) {
                Log.d("TNTBLE", "found config descriptor");
                Log.d("TNTBLE", "enable notification");
                this.peripheral.configDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The outcome of the write arrives later through GattCallback.onDescriptorWrite.
                if (this.peripheral.gatt.writeDescriptor(this.peripheral.configDescriptor)) {
                    Log.d("TNTBLE", "write descriptor");
                    return;
                }
                errorMsg = "failed to write descriptor";
            } else {
                errorMsg = "desc not found";
            }
            Log.i("TNTBLE", errorMsg);
        }
        TNTBLEPeripheral.failConnection(this.peripheral, 5);
    }
}
