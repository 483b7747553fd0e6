// Stand-in for the scale SDK's jp.co.synonor.comm.ble.ScanTimeoutTask: no scale found in time.
package jp.co.synonor.comm.ble;

final class ScanTimeoutTask implements Runnable {
    private final TNTBLEManager mManager;

    ScanTimeoutTask(TNTBLEManager manager) {
        mManager = manager;
    }

    @Override
    public void run() {
        synchronized (mManager) {
            mManager.pendingTasks.remove(this);
            mManager.stopScan();
            TNTBLEManager.failConnection(mManager, 4);
        }
    }
}
