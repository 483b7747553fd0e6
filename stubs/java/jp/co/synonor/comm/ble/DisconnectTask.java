// Stand-in for the scale SDK's jp.co.synonor.comm.ble.DisconnectTask: the peripheral callback while
// TNTBLEManager drops its peripheral; when the link is down it frees the manager (quitting the
// worker on destroy) and tells the listener.
package jp.co.synonor.comm.ble;

final class DisconnectTask implements TNTBLEPeripheral.PeripheralCallback {
    private final TNTBLEManager mManager;
    private final boolean mDestroy;

    DisconnectTask(TNTBLEManager manager, boolean isDestroy) {
        mManager = manager;
        mDestroy = isDestroy;
    }

    @Override
    public void onConnected(TNTBLEPeripheral peripheral, TNTDeviceInformation info) {
        peripheral.disconnect();
    }

    @Override
    public void onConnectionFailed(TNTBLEPeripheral peripheral, int statusCode) {
        onDisconnected(peripheral, statusCode);
    }

    @Override
    public void onDisconnected(final TNTBLEPeripheral peripheral, final int statusCode) {
        synchronized (mManager) {
            if (mManager.peripheral == peripheral) {
                mManager.peripheral = null;
            }
            if (mDestroy) {
                mManager.workerHandler.getLooper().quit();
                mManager.setState(TNTBLEManager.TNTBLEManagerState.NOT_READY);
            } else {
                mManager.setState(TNTBLEManager.TNTBLEManagerState.READY);
            }
        }
        final TNTBLEManager.TNTBLEManagerListener listener = mManager.listener;
        if (listener == null) {
            return;
        }
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                listener.onTNTBLEPeripheralDisconnected(mManager, peripheral, statusCode);
            }
        };
        BtUtil.deliver(mManager, notify);
    }
}
