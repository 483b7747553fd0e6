/*
 * Writes one given descriptor on the worker thread after removing itself from pendingTasks; a
 * refused write fails the connection with code 5, and an accepted write's outcome arrives through
 * GattCallback.onDescriptorWrite.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

final class WriteDescriptorTask implements Runnable {
    private final BluetoothGattDescriptor descriptor;
    private TNTBLEPeripheral peripheral;

    WriteDescriptorTask(TNTBLEPeripheral peripheral, BluetoothGattDescriptor descriptor) {
        this.peripheral = peripheral;
        this.descriptor = descriptor;
    }

    @Override
    public final void run() {
        peripheral.pendingTasks.remove(this);
        if (peripheral.gatt.writeDescriptor(descriptor)) {
            Log.d("TNTBLE", "write descriptor");
        } else {
            Log.i("TNTBLE", "failed to write descriptor");
            TNTBLEPeripheral.failConnection(peripheral, 5);
        }
    }
}
