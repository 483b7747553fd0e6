/*
 * Starts service discovery with no connection check, marking the peripheral DISCOVERING only when
 * the GATT client accepts the request and failing the connection with code 5 when it refuses.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothGatt;

final class DiscoverServicesTask implements Runnable {
    private final BluetoothGatt gatt;
    private TNTBLEPeripheral peripheral;

    DiscoverServicesTask(TNTBLEPeripheral peripheral, BluetoothGatt gatt) {
        this.peripheral = peripheral;
        this.gatt = gatt;
    }

    @Override
    public final void run() {
        if (gatt.discoverServices()) {
            peripheral.peripheralState = TNTBLEPeripheral.PeripheralState.DISCOVERING;
        } else {
            TNTBLEPeripheral.failConnection(peripheral, 5);
        }
    }
}
