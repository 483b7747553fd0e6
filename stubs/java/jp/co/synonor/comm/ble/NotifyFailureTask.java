// Stand-in for the scale SDK's jp.co.synonor.comm.ble.NotifyFailureTask: a failed connection on
// the listener's handler.
package jp.co.synonor.comm.ble;

final class NotifyFailureTask implements Runnable {
    private final TNTBLEManager mManager;
    private final int mStatusCode;

    NotifyFailureTask(TNTBLEManager manager, int statusCode) {
        mManager = manager;
        mStatusCode = statusCode;
    }

    @Override
    public void run() {
        TNTBLEManager.TNTBLEManagerListener listener = mManager.listener;
        if (listener != null) {
            listener.onTNTBLEPeripheralConnectionFailed(mManager, null, mStatusCode);
        }
    }
}
