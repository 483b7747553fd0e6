/*
 * Worker-thread task that asks the GATT client to start service discovery only while the
 * peripheral reports STATE_CONNECTED; a refused request fails the connection with code 5.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

final class DiscoverServicesIfReadyTask implements Runnable {
    private final BluetoothGatt gatt;
    private TNTBLEPeripheral peripheral;

    DiscoverServicesIfReadyTask(TNTBLEPeripheral peripheral, BluetoothGatt gatt) {
        this.peripheral = peripheral;
        this.gatt = gatt;
    }

    @Override
    public final void run() {
        // Removing itself first keeps pendingTasks holding only tasks that have not yet run.
        peripheral.pendingTasks.remove(this);
        // Discovers services only while connected; otherwise it ends silently.
        if (this.peripheral.connectionState == BluetoothProfile.STATE_CONNECTED) {
            if (gatt.discoverServices()) {
                Log.d("TNTBLE", "start discoverServices");
            } else {
                Log.i("TNTBLE", "failed to start discoverServices");
                TNTBLEPeripheral.failConnection(this.peripheral, 5);
            }
        }
    }
}
