/*
 * Reads the config descriptor stored by EnableNotificationTask, doing nothing when the peripheral
 * has no GATT client and failing the connection with code 5 when the read is refused; the value
 * returns through onDescriptorRead.
 */
package jp.co.synonor.comm.ble;

import android.util.Log;

final class ReadDescriptorIfConnectedTask implements Runnable {
    private TNTBLEPeripheral peripheral;

    ReadDescriptorIfConnectedTask(TNTBLEPeripheral peripheral) {
        this.peripheral = peripheral;
    }

    @Override
    public final void run() {
        peripheral.pendingTasks.remove(this);
        if (peripheral.gatt != null) {
            if (peripheral.gatt.readDescriptor(peripheral.configDescriptor)) {
                Log.d("TNTBLE", "read descriptor");
            } else {
                Log.i("TNTBLE", "failed to read descriptor");
                TNTBLEPeripheral.failConnection(peripheral, 5);
            }
        }
    }
}
