// Stand-in for the scale SDK's jp.co.synonor.comm.ble.TNTBLEPeripheral: one connected scale.
// Connects over GATT (or to a SimulatedScale with that address), pairs with a scale that is not
// bonded yet (BluetoothDevice.createBond), runs ConnectSequence, then sends
// the app's requests as TNTBLEMessages; replies reach the PeripheralCallback (connection) and the
// TNTBLEPeripheralListener (data) on the manager's worker thread.
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

public class TNTBLEPeripheral {
    static final UUID CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static class PeripheralState {
        static final int IDLE = 0;
        static final int CONNECTING = 1;
        static final int READY = 2;
        static final int DISCOVERING = 3;
        static final int DISCONNECTING = 4;
    }

    interface PeripheralCallback {
        void onConnected(TNTBLEPeripheral peripheral, TNTDeviceInformation info);
        void onConnectionFailed(TNTBLEPeripheral peripheral, int statusCode);
        void onDisconnected(TNTBLEPeripheral peripheral, int statusCode);
    }

    /** Results of the app's requests; statusCode -1 = success, else the failure code. */
    public interface TNTBLEPeripheralListener {
        void onUUIDSaved(TNTBLEPeripheral peripheral, int statusCode);
        void onMeasurementCompleted(TNTBLEPeripheral peripheral, int statusCode);
        void onMeasurementCountRetrieved(TNTBLEPeripheral peripheral, int count, int statusCode);
        void onMeasurementInformationRetrieved(TNTBLEPeripheral peripheral, TNTMeasurementInformation info, int statusCode);
        void onUserInformationRetrieved(TNTBLEPeripheral peripheral, int userId, TNTUserInformation info, int statusCode);
        void onUserInformationSaved(TNTBLEPeripheral peripheral, int userId, int statusCode);
    }

    final ArrayList pendingTasks = new ArrayList();
    volatile int connectionState;
    volatile int peripheralState;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic serverTxCharacteristic;
    private BluetoothGattCharacteristic mServerRxCharacteristic;
    BluetoothGattDescriptor configDescriptor;
    TNTDeviceInformation deviceInformation;
    TNTBLEMessageSequence sequence;
    final BluetoothDevice device;
    PeripheralCallback callback;
    private final Context mContext;
    private final TNTBLEManager mManager;
    private final Handler mHandler;
    private final int mDeviceType;
    private TNTBLEMessage mRequest;
    private SimulatedScale mScale;
    private TNTBLEPeripheralListener mListener;

    public TNTBLEPeripheral(Context context, TNTBLEManager manager, Handler handler, BluetoothDevice device, int peripheralType) {
        mContext = context;
        mManager = manager;
        mHandler = handler;
        this.device = device;
        mDeviceType = peripheralType;
    }

    public synchronized int getState() {
        return peripheralState;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    synchronized void setCallback(PeripheralCallback callback) {
        this.callback = callback;
    }

    public synchronized void setTNTBLEPeripheralListener(TNTBLEPeripheralListener listener) {
        mListener = listener;
    }

    synchronized TNTBLEPeripheralListener getListener() {
        return mListener;
    }

    /** Throws IllegalStateException unless idle. */
    synchronized void connect(final UUID appUuid) {
        if (peripheralState != PeripheralState.IDLE) {
            throw new IllegalStateException("peripheral busy");
        }
        peripheralState = PeripheralState.CONNECTING;
        // The first connection pairs the scale, so that later ones can connect to it by address.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            device.createBond();
        }
        sequence = new ConnectSequence(appUuid, this, new PeripheralSequenceListener(this));
        mScale = SimulatedScale.find(device.getAddress());
        if (mScale != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionState = BluetoothProfile.STATE_CONNECTED;
                    startSequence();
                }
            });
            return;
        }
        gatt = device.connectGatt(mContext, false, new GattCallback(this));
        if (gatt == null) {
            throw new IllegalStateException("connectGatt refused");
        }
    }

    public synchronized void disconnect() {
        if (peripheralState == PeripheralState.IDLE || peripheralState == PeripheralState.DISCONNECTING) {
            return;
        }
        peripheralState = PeripheralState.DISCONNECTING;
        if (mScale != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onConnectionStateChange(null, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        } else if (gatt != null) {
            gatt.disconnect();
        }
    }

    /** Sends one request; throws IllegalStateException while the link is down. */
    synchronized void sendMessage(TNTBLEMessage message) {
        if (connectionState != BluetoothProfile.STATE_CONNECTED) {
            throw new IllegalStateException("not connected");
        }
        mRequest = message;
        final byte[] frame = message.toBytes();
        if (mScale != null) {
            final SimulatedScale scale = mScale;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    scale.receive(TNTBLEPeripheral.this, frame);
                }
            });
            return;
        }
        mServerRxCharacteristic.setValue(frame);
        if (!gatt.writeCharacteristic(mServerRxCharacteristic)) {
            throw new IllegalStateException("write refused");
        }
    }

    /** A reply frame from the scale (notification on Server Tx, or from the simulated scale). */
    void onFrame(byte[] frame) {
        TNTBLEResponse response = TNTBLEResponse.parse(frame);
        TNTBLEMessageSequence seq;
        TNTBLEMessage request;
        synchronized (this) {
            seq = sequence;
            request = mRequest;
        }
        if (response == null || seq == null || request == null || response.type != request.type) {
            Log.i("TNTBLE", "unexpected frame");
            return;
        }
        seq.onResponse(request, response, -1);
    }

    public void saveUUID(UUID uuid) {
        request(TNTBLEMessage.saveUuid(uuid), -1);
    }

    public void startMeasurement() {
        request(TNTBLEMessage.measure(), -1);
    }

    public void retrieveMeasurementCount() {
        request(TNTBLEMessage.retrieveMeasurementCount(), -1);
    }

    /** index 1 = the latest record. */
    public void retrieveMeasurementInformation(int index) {
        request(TNTBLEMessage.retrieveMeasurementInfo(index), -1);
    }

    public void retrieveUserInformation(int userId) {
        request(TNTBLEMessage.retrieveUserInfo(userId), userId);
    }

    public void saveUserInformation(TNTUserInformation info, int userId) {
        request(TNTBLEMessage.exchangeUserInfo(userId, info, 1), userId);
    }

    private synchronized void request(TNTBLEMessage message, int userId) {
        if (peripheralState != PeripheralState.READY || sequence != null) {
            throw new IllegalStateException("peripheral not ready");
        }
        sequence = new RequestSequence(message, userId, this);
        sequence.start();
    }

    private synchronized void startSequence() {
        try {
            sequence.start();
        } catch (IllegalStateException e) {
            fail(6);
        }
    }

    private void fail(int statusCode) {
        Log.i("TNTBLE", "connection failed: " + statusCode);
        PeripheralCallback cb;
        synchronized (this) {
            cb = callback;
            closeLink();
        }
        if (cb != null) {
            cb.onConnectionFailed(this, statusCode);
        }
    }

    private void closeLink() {
        for (Object task : pendingTasks) {
            mHandler.removeCallbacks((Runnable) task);
        }
        pendingTasks.clear();
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        peripheralState = PeripheralState.IDLE;
        sequence = null;
    }

    private void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            synchronized (this) {
                connectionState = newState;
                Runnable task = new DiscoverServicesIfReadyTask(this, g);
                pendingTasks.add(task);
                mHandler.post(task);
            }
            return;
        }
        boolean wasConnecting;
        PeripheralCallback cb;
        synchronized (this) {
            wasConnecting = peripheralState != PeripheralState.READY && peripheralState != PeripheralState.DISCONNECTING;
            cb = callback;
            closeLink();
        }
        if (cb == null) {
            return;
        }
        if (wasConnecting) {
            cb.onConnectionFailed(this, 5);
        } else {
            cb.onDisconnected(this, status);
        }
    }

    void onServicesDiscovered(BluetoothGatt g, int status) {
        ConnectionSpec spec = mManager.getConnectionSpec();
        synchronized (this) {
            for (BluetoothGattService service : g.getServices()) {
                if (service.getCharacteristic(spec.serverTx) != null) {
                    serverTxCharacteristic = service.getCharacteristic(spec.serverTx);
                    mServerRxCharacteristic = service.getCharacteristic(spec.serverRx);
                }
            }
        }
        if (status != BluetoothGatt.GATT_SUCCESS || serverTxCharacteristic == null || mServerRxCharacteristic == null) {
            fail(5);
            return;
        }
        Runnable task = new EnableNotificationTask(this);
        pendingTasks.add(task);
        mHandler.post(task);
    }

    void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(5);
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                startSequence();
            }
        });
    }

    static void failConnection(TNTBLEPeripheral p, int statusCode) {
        p.fail(statusCode);
    }

    static void handleConnectionStateChange(TNTBLEPeripheral p, BluetoothGatt g, int status, int newState) {
        p.onConnectionStateChange(g, status, newState);
    }

    static void receiveFrame(TNTBLEPeripheral p, BluetoothGatt g, BluetoothGattCharacteristic c) {
        p.onFrame(c.getValue());
    }

    static void failRequestIfWriteFailed(TNTBLEPeripheral p, BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            TNTBLEMessageSequence seq = p.sequence;
            if (seq != null) {
                seq.onResponse(p.mRequest, null, 5);
            }
        }
    }

    static void logDescriptorRead(TNTBLEPeripheral p, BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        Log.d("TNTBLE", "descriptor read, status " + status);
    }

    static void setSequence(TNTBLEPeripheral p, TNTBLEMessageSequence seq) {
        synchronized (p) {
            p.sequence = seq;
        }
    }

    static void setPeripheralState(TNTBLEPeripheral p, int state) {
        synchronized (p) {
            p.peripheralState = state;
        }
    }

    static void logRssi(TNTBLEPeripheral p, BluetoothGatt g, int rssi, int status) {
        Log.d("TNTBLE", "rssi " + rssi);
    }
}
