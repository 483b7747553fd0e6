/*
 * Carries the connect handshake's outcome back into the peripheral: completion copies the device
 * information out, clears the sequence, may rename the Bluetooth device, marks the peripheral
 * READY and calls onConnected. Failure or cancellation clears the sequence and fails the
 * connection.
 */
package jp.co.synonor.comm.ble;

import android.util.Log;

final class PeripheralSequenceListener implements TNTBLEMessageSequence.TNTBLEMessageSequenceListener {
    private TNTBLEPeripheral peripheral;

    PeripheralSequenceListener(TNTBLEPeripheral peripheral) {
        this.peripheral = peripheral;
    }

    @Override
    public void onSequenceComplete(int requestType) {
        Log.d("TNTBLE", "conn sequence compl");
        // This must run before setSequence(null), because the info is read from the current
        // sequence, which has to be a ConnectSequence for the cast to hold.
        this.peripheral.deviceInformation = ((ConnectSequence) this.peripheral.sequence).getDeviceInfo();
        TNTBLEPeripheral.setSequence(this.peripheral, null);
        Log.d("TNTBLE", "connection established");
        // The alias is updated only when device information was parsed; a false result is just
        // logged and the connection still completes.
        if (this.peripheral.deviceInformation != null) {
            if (BtUtil.updateDeviceAlias(this.peripheral.device, this.peripheral.deviceInformation.getModelName())) {
                Log.i("TNTBLE", "updated device alias to " + this.peripheral.deviceInformation.getModelName());
            } else {
                Log.i("TNTBLE", "failed to update BLE device alias(or no need to update)");
            }
        }
        TNTBLEPeripheral.setPeripheralState(this.peripheral, TNTBLEPeripheral.PeripheralState.READY);
        if (this.peripheral.callback != null) {
            this.peripheral.callback.onConnected(this.peripheral, this.peripheral.deviceInformation);
        }
    }

    @Override
    public void onSequenceFailed(int statusCode) {
        TNTBLEPeripheral.setSequence(this.peripheral, null);
        TNTBLEPeripheral.failConnection(this.peripheral, statusCode);
    }

    @Override
    public void onSequenceCanceled(int reason) {
        TNTBLEPeripheral.setSequence(this.peripheral, null);
        // Cancellation always reports code 5, whatever reason was passed in.
        TNTBLEPeripheral.failConnection(this.peripheral, 5);
    }
}
