// Stand-in for the scale SDK's jp.co.synonor.comm.ble.StateReceiver: follows Bluetooth on/off.
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class StateReceiver extends BroadcastReceiver {
    private final TNTBLEManager mManager;

    StateReceiver(TNTBLEManager manager) {
        mManager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        synchronized (mManager) {
            if (state == BluetoothAdapter.STATE_ON && mManager.state == TNTBLEManager.TNTBLEManagerState.NOT_READY) {
                mManager.setState(TNTBLEManager.TNTBLEManagerState.READY);
            } else if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                mManager.stopScan();
                TNTBLEManager.dropPeripheral(mManager, false);
                mManager.setState(TNTBLEManager.TNTBLEManagerState.NOT_READY);
            }
        }
    }
}
