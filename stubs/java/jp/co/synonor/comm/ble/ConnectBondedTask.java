// Stand-in for the scale SDK's jp.co.synonor.comm.ble.ConnectBondedTask: connects straight to a
// bonded scale.
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothDevice;

final class ConnectBondedTask implements Runnable {
    private final TNTBLEManager mManager;
    private final BluetoothDevice mDevice;

    ConnectBondedTask(TNTBLEManager manager, BluetoothDevice device) {
        mManager = manager;
        mDevice = device;
    }

    @Override
    public void run() {
        synchronized (mManager) {
            mManager.pendingTasks.remove(this);
            if (mManager.peripheral != null) {
                return;
            }
            mManager.peripheral = new TNTBLEPeripheral(mManager.context, mManager, mManager.workerHandler,
                    mDevice, mManager.peripheralType);
            mManager.peripheral.setCallback(mManager.peripheralCallback);
            try {
                mManager.peripheral.connect(mManager.appUuid);
            } catch (IllegalStateException e) {
                mManager.peripheral = null;
                TNTBLEManager.failConnection(mManager, 0);
            }
        }
    }
}
