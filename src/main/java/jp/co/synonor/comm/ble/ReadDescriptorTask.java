/*
 * Same descriptor read as ReadDescriptorIfConnectedTask but without the null check on gatt, so a
 * live GATT client must exist; a refused read fails the connection with code 5.
 */
package jp.co.synonor.comm.ble;

import android.util.Log;

final class ReadDescriptorTask implements Runnable {
    private TNTBLEPeripheral peripheral;

    ReadDescriptorTask(TNTBLEPeripheral peripheral) {
        this.peripheral = peripheral;
    }

    @Override
    public final void run() {
        peripheral.pendingTasks.remove(this);
        if (peripheral.gatt.readDescriptor(peripheral.configDescriptor)) {
            Log.d("TNTBLE", "read descriptor");
        } else {
            Log.i("TNTBLE", "failed to read descriptor");
            TNTBLEPeripheral.failConnection(peripheral, 5);
        }
    }
}
