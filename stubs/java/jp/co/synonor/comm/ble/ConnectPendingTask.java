// Stand-in for the scale SDK's jp.co.synonor.comm.ble.ConnectPendingTask: starts the scan for a
// scale in pairing mode; simulated scales in pairing mode answer it with their advertisement.
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;

final class ConnectPendingTask implements Runnable {
    private final TNTBLEManager mManager;

    ConnectPendingTask(TNTBLEManager manager) {
        mManager = manager;
    }

    @Override
    public void run() {
        synchronized (mManager) {
            mManager.pendingTasks.remove(this);
            mManager.startScan();
        }
        BluetoothManager bm = (BluetoothManager) mManager.context.getSystemService(Context.BLUETOOTH_SERVICE);
        for (SimulatedScale scale : SimulatedScale.all()) {
            if (scale.isPairing() && mManager.state == TNTBLEManager.TNTBLEManagerState.CONNECTING) {
                TNTBLEManager.reportDeviceFound(mManager, bm.getAdapter().getRemoteDevice(scale.getAddress()), -60,
                        scale.isNameAdvertised() ? BtUtil.AdvertiseData.localNameRecord("TNT_PAIR") : new byte[0]);
            }
        }
    }
}
