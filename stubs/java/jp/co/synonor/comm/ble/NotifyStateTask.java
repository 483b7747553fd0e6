// Stand-in for the scale SDK's jp.co.synonor.comm.ble.NotifyStateTask: a state change on the
// listener's handler.
package jp.co.synonor.comm.ble;

final class NotifyStateTask implements Runnable {
    private final TNTBLEManager mManager;

    NotifyStateTask(TNTBLEManager manager) {
        mManager = manager;
    }

    @Override
    public void run() {
        TNTBLEManager.TNTBLEManagerListener listener = mManager.listener;
        if (listener != null) {
            listener.onTNTBLEManagerStateUpdated(mManager.state);
        }
    }
}
