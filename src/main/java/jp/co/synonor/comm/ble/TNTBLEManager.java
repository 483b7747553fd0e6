/*
 * Scans for and connects to one TNT peripheral at a time. connect records the target and posts a
 * task to a private worker Handler; scan results flow from LeScanner into onDeviceFound, which
 * accepts a device named "TNT_PAIR" (and the given address, if any), creates a TNTBLEPeripheral
 * and calls its connect. The state value and pendingTasks, the worker runnables that can still be
 * cancelled, are shared under the manager's lock. Listener calls go straight to the listener or
 * through the optional callback Handler. destroy quits the worker looper and unregisters the
 * receiver, so nothing should follow it.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.UUID;

public class TNTBLEManager {

    /**
     * Values of state; setState reports each change to the listener.
     */
    public static class TNTBLEManagerState {
        public static final int NOT_READY = 0;
        public static final int READY = 1;
        public static final int CONNECTING = 2;
        public static final int CANCELING_CONNECTION = 3;
        private TNTBLEManagerState() {}
    }

    /**
     * State updates and connection failures run either on the thread that caused them, often with
     * the manager locked, or on callbackHandler when one was set;
     * onTNTBLEPeripheralConnectionIgnored is always called directly.
     */
    public static interface TNTBLEManagerListener {
        void onTNTBLEManagerStateUpdated(int state);
        void onTNTBLEPeripheralConnected(TNTBLEManager manager, TNTBLEPeripheral peripheral,
                TNTDeviceInformation deviceInfo);
        void onTNTBLEPeripheralDisconnected(TNTBLEManager manager, TNTBLEPeripheral peripheral,
                int statusCode);
        void onTNTBLEPeripheralConnectionIgnored(TNTBLEManager manager, int reason);
        void onTNTBLEPeripheralConnectionFailed(TNTBLEManager manager, TNTBLEPeripheral peripheral,
                int statusCode);
    }

    volatile int state;
    Handler workerHandler;
    /**
     * Each task posted to workerHandler is also added here so cancelPendingTasks can pull it from
     * the queue.
     */
    ArrayList pendingTasks;
    private BluetoothAdapter bluetoothAdapter;
    private LeScanner scanner;
    /**
     * Null accepts any TNT_PAIR device; otherwise only one whose getAddress equals it exactly.
     */
    private String address;
    UUID appUuid;
    int peripheralType;
    final Context context;
    TNTBLEPeripheral peripheral;
    private final ConnectionSpec connectionSpec;
    TNTBLEManagerListener listener;
    Handler callbackHandler;
    private boolean insightLogEnabled;
    private final BroadcastReceiver stateReceiver;
    final TNTBLEPeripheral.PeripheralCallback peripheralCallback;
    /**
     * Because both stop and onLeScan are synchronized and check or clear scanning, once stop
     * returns no further platform callback reaches onDeviceFound.
     */
    final class LeScanner implements BluetoothAdapter.LeScanCallback {
        private final BluetoothAdapter adapter;
        private TNTBLEManager manager;
        private volatile boolean scanning;
        public LeScanner(BluetoothAdapter adapter) {
            manager = TNTBLEManager.this;
            scanning = true;
            this.adapter = adapter;
        }
        public final boolean start() {
            return adapter.startLeScan(this);
        }
        public final synchronized void stop() {
            scanning = false;
            adapter.stopLeScan(this);
        }
        @Override
        public final synchronized void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (scanning) {
                manager.onDeviceFound(device, scanRecord);
            }
        }
    }
    static {
        Log.i("TNTBLE", "TNTBLE for Android ver. 1.2.0 (lib version: 2.2.0. build: 20150327)");
    }

    /**
     * Starts NOT_READY and becomes READY only if Bluetooth is already on; connect is ignored until
     * the state is READY.
     */
    public TNTBLEManager(Context context) {
        state = TNTBLEManagerState.NOT_READY;
        insightLogEnabled = true;
        pendingTasks = new ArrayList();
        stateReceiver = new StateReceiver(this);
        peripheralCallback = new BtUtil(this);
        this.context = context;
        // forDevice rethrows asset errors, so a missing or malformed list makes this constructor
        // throw.
        connectionSpec = ConnectionSpec.forDevice(this.context);
        Log.d("TNTBLE", "  Server Tx: " + connectionSpec.serverTx);
        Log.d("TNTBLE", "  Server Rx: " + connectionSpec.serverRx);
        HandlerThread workerThread = new HandlerThread(getClass().getCanonicalName());
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
        if (bluetoothAdapter.isEnabled()) {
            setState(TNTBLEManagerState.READY);
        }
        this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Tears down any peripheral first, which sets READY at once when there is none or it is IDLE,
     * then reports the failure with a null peripheral.
     */
    private synchronized void notifyConnectionFailed(int statusCode) {
        disconnectPeripheral(false);
        if (listener != null) {
            if (callbackHandler != null) {
                callbackHandler.post(new NotifyFailureTask(this, statusCode));
            } else {
                listener.onTNTBLEPeripheralConnectionFailed(this, null, statusCode);
            }
        }
    }

    private synchronized void onDeviceFound(BluetoothDevice device, byte[] scanRecord) {
        String name;
        // A result arriving while a cancel is pending ends the scan and the attempt instead of
        // connecting.
        if (state == TNTBLEManagerState.CANCELING_CONNECTION) {
            stopScan();
            disconnectPeripheral(false);
            setState(TNTBLEManagerState.READY);
            return;
        }
        if (device != null) {
            // The name comes from the advertisement's local name, else from the device, and is
            // trimmed before comparing; the address filter below compares the untrimmed
            // getAddress.
            BtUtil.AdvertiseData advertiseData = BtUtil.AdvertiseData.parse(scanRecord);
            name = advertiseData.localName;
            if (name == null) {
                name = BtUtil.getDeviceName(device);
            }
            String deviceAddress = device.getAddress();
            if (name != null) {
                name = name.trim();
            }
            if (deviceAddress != null) {
                deviceAddress = deviceAddress.trim();
            }
            Log.d("TNTBLE", "found BLE device");
            Log.d("TNTBLE", "  name: " + name);
            Log.d("TNTBLE", "  addr: " + deviceAddress);
            if ("TNT_PAIR".equals(name)) {
                // When connect was given an address, other TNT_PAIR devices are ignored and the
                // scan keeps running, as are devices with any other name.
                if (address == null || address.equals(device.getAddress())) {
                    stopScan();
                    // Once a peripheral exists, later results are dropped.
                    if (peripheral == null) {
                        try {
                            peripheral = new TNTBLEPeripheral(context, this, workerHandler, device, peripheralType);
                            peripheral.setCallback(peripheralCallback);
                            peripheral.connect(appUuid);
                            return;
                        } catch (IllegalStateException e) {
                            // The peripheral could not be created or connected: clear it, return
                            // to READY and report code 0.
                            disconnectPeripheral(false);
                            setState(TNTBLEManagerState.READY);
                            notifyConnectionFailed(0);
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        stopScan();
        disconnectPeripheral(false);
        setState(TNTBLEManagerState.READY);
        notifyConnectionFailed(4);
    }

    static void reportDeviceFound(TNTBLEManager manager, BluetoothDevice device, int rssi, byte[] scanRecord) {
        manager.onDeviceFound(device, scanRecord);
    }

    /**
     * Always passes false, so this path never quits the worker looper.
     */
    static void dropPeripheral(TNTBLEManager manager, boolean isDestroy) {
        manager.disconnectPeripheral(false);
    }

    /**
     * An IDLE peripheral is dropped at once. Otherwise a DisconnectTask, told isDestroy, replaces
     * the callback before disconnect so that it handles the finishing event. With no peripheral,
     * isDestroy true quits the worker looper and sets NOT_READY, false sets READY.
     */
    private synchronized void disconnectPeripheral(boolean isDestroy) {
        if (peripheral != null) {
            if (peripheral.getState() == TNTBLEPeripheral.PeripheralState.IDLE) {
                peripheral = null;
                if (isDestroy) {
                    workerHandler.getLooper().quit();
                    setState(TNTBLEManagerState.NOT_READY);
                } else {
                    setState(TNTBLEManagerState.READY);
                }
            } else {
                peripheral.setCallback(new DisconnectTask(this, isDestroy));
                peripheral.disconnect();
            }
        } else if (isDestroy) {
            workerHandler.getLooper().quit();
            setState(TNTBLEManagerState.NOT_READY);
        } else {
            setState(TNTBLEManagerState.READY);
        }
    }

    /**
     * Removes each listed runnable from the worker queue and empties the list; a runnable already
     * running is not stopped.
     */
    private void cancelPendingTasks() {
        synchronized (this) {
            ListIterator it = pendingTasks.listIterator();
            while (it.hasNext()) {
                workerHandler.removeCallbacks((Runnable) it.next());
            }
            pendingTasks.clear();
            return;
        }
    }

    /**
     * Notifies only on a real change, so the repeated READY calls along failure paths report once.
     */
    final synchronized void setState(int newState) {
        if (state != newState) {
            state = newState;
            if (listener != null) {
                if (callbackHandler != null) {
                    callbackHandler.post(new NotifyStateTask(this));
                } else {
                    listener.onTNTBLEManagerStateUpdated(state);
                }
            }
        }
    }

    static void failConnection(TNTBLEManager manager, int statusCode) {
        manager.notifyConnectionFailed(statusCode);
    }

    /**
     * Each scan replaces the scanner and schedules a ScanTimeoutTask 5000 ms later; keeping it in
     * pendingTasks lets stopScan or a new scan remove it.
     */
    final synchronized void startScan() {
        cancelPendingTasks();
        scanner = new LeScanner(bluetoothAdapter);
        if (!scanner.start()) {
            Log.i("TNTBLE", "failed to startLeScan");
            stopScan();
        }
        Runnable timeoutTask = new ScanTimeoutTask(this);
        pendingTasks.add(timeoutTask);
        workerHandler.postDelayed(timeoutTask, 5000);
    }

    final synchronized void stopScan() {
        cancelPendingTasks();
        if (scanner != null) {
            scanner.stop();
            scanner = null;
        }
    }

    final ConnectionSpec getConnectionSpec() {
        return connectionSpec;
    }

    /**
     * A fresh random UUID on each call; the manager does not store it.
     */
    public UUID createApplicationUUID() {
        return UUID.randomUUID();
    }

    /**
     * The looper is quit here at once only when no active peripheral remains; otherwise
     * DisconnectTask receives isDestroy true.
     */
    public synchronized void destroy() {
        stopScan();
        disconnectPeripheral(true);
        context.unregisterReceiver(stateReceiver);
        setState(TNTBLEManagerState.NOT_READY);
    }

    public synchronized void cancelConnection() {
        cancelPendingTasks();
        if (state != TNTBLEManagerState.NOT_READY) {
            stopScan();
            disconnectPeripheral(false);
        }
    }

    public synchronized void connect(int peripheralType) {
        // Scans for any TNT_PAIR device, with no application UUID.
        connect(null, null, peripheralType, true);
    }

    /**
     * Accepted only in READY; in any other state the listener is told directly with reason 6.
     * Without a scan the address goes straight to getRemoteDevice, which throws for a malformed
     * address, and the device must already be bonded or the attempt fails with code 5.
     */
    public synchronized void connect(String address, UUID appUuid, int peripheralType, boolean withScan) {
        if (state == TNTBLEManagerState.READY) {
            this.address = address;
            this.appUuid = appUuid;
            this.peripheralType = peripheralType;
            cancelPendingTasks();
            if (withScan) {
                Runnable connectTask = new ConnectPendingTask(this);
                pendingTasks.add(connectTask);
                workerHandler.post(connectTask);
                setState(TNTBLEManagerState.CONNECTING);
                return;
            }
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(this.address);
            if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                Runnable connectTask = new ConnectBondedTask(this, device);
                pendingTasks.add(connectTask);
                workerHandler.post(connectTask);
                setState(TNTBLEManagerState.CONNECTING);
                return;
            }
            notifyConnectionFailed(5);
        } else if (listener != null) {
            listener.onTNTBLEPeripheralConnectionIgnored(this, 6);
        }
    }

    public synchronized int getState() {
        return state;
    }

    public boolean isInsightLogEnable() {
        return insightLogEnabled;
    }

    public synchronized void setTNTBLEManagerListener(TNTBLEManagerListener listener) {
        setTNTBLEManagerListener(listener, null);
    }

    /**
     * With a null handler, listener calls run on the calling thread inside the manager's lock.
     */
    public synchronized void setTNTBLEManagerListener(TNTBLEManagerListener listener, Handler callbackHandler) {
        this.listener = listener;
        this.callbackHandler = callbackHandler;
    }
}
