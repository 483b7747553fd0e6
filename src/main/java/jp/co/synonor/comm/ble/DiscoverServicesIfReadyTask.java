package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothGatt;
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
        peripheral.pendingTasks.remove(this);
        // Discovers services only while connectionState is 2; otherwise it ends silently.
        if (this.peripheral.connectionState == 2) {
            if (gatt.discoverServices()) {
                Log.d("TNTBLE", "start discoverServices");
            } else {
                Log.i("TNTBLE", "failed to start discoverServices");
                TNTBLEPeripheral.access$3100(this.peripheral, 5);
            }
        }
    }
}
