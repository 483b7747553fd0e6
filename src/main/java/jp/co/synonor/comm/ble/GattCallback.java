/*
 * Receives the platform's GATT events for one peripheral and forwards each to it: characteristic
 * changes go to receiveFrame, write completions to failRequestIfWriteFailed, and connection
 * changes, descriptor reads and writes, RSSI reads and service discovery to matching peripheral
 * handlers. It holds no state besides the peripheral reference, so every decision is made in
 * TNTBLEPeripheral.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

final class GattCallback extends BluetoothGattCallback {
    private TNTBLEPeripheral peripheral;

    GattCallback(TNTBLEPeripheral peripheral) {
        this.peripheral = peripheral;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Fires only for characteristics whose notifications were enabled, as
        // EnableNotificationTask does for server Tx.
        TNTBLEPeripheral.receiveFrame(this.peripheral, gatt, characteristic);
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Called for each write completion, successful or not; the helper decides from status.
        TNTBLEPeripheral.failRequestIfWriteFailed(this.peripheral, gatt, characteristic, status);
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        TNTBLEPeripheral.handleConnectionStateChange(this.peripheral, gatt, status, newState);
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        TNTBLEPeripheral.logDescriptorRead(this.peripheral, gatt, descriptor, status);
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        this.peripheral.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        TNTBLEPeripheral.logRssi(this.peripheral, gatt, rssi, status);
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        this.peripheral.onServicesDiscovered(gatt, status);
    }
}
