// Part of the scale SDK stand-in (no SDK class): a simulated body composition scale. A test adds one
// with add(address); TNTBLEPeripheral then talks to it instead of GATT, and it answers every
// TNTBLEMessage the way the scale does: it keeps the app UUIDs it was given, 4 user slots and its
// measurement records. stepOn() is a person weighing: the record is stored and an open MEASURE
// request is answered. While pairing, scans find it under the name TNT_PAIR.
package jp.co.synonor.comm.ble;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SimulatedScale {
    private static final List<SimulatedScale> sScales = new ArrayList<SimulatedScale>();
    private final String mAddress;
    private final String mModelName;
    private boolean mPairing;
    private boolean mNameAdvertised = true;
    private final Set<String> mUuids = new HashSet<String>();
    private final TNTUserInformation[] mUsers = new TNTUserInformation[4];
    private final List<TNTMeasurementInformation> mRecords = new ArrayList<TNTMeasurementInformation>();
    private TNTBLEPeripheral mWaitingMeasure;

    private SimulatedScale(String address, String modelName) {
        mAddress = address;
        mModelName = modelName;
    }

    public static synchronized SimulatedScale add(String address, String modelName) {
        SimulatedScale scale = new SimulatedScale(address, modelName);
        sScales.add(scale);
        return scale;
    }

    static synchronized SimulatedScale find(String address) {
        for (SimulatedScale s : sScales) {
            if (s.mAddress.equalsIgnoreCase(address)) {
                return s;
            }
        }
        return null;
    }

    static synchronized List<SimulatedScale> all() {
        return new ArrayList<SimulatedScale>(sScales);
    }

    String getAddress() {
        return mAddress;
    }

    /** Pairing mode: advertises TNT_PAIR so TNTBLEManager.connect(type) finds it. */
    public synchronized void setPairing(boolean pairing) {
        mPairing = pairing;
    }

    synchronized boolean isPairing() {
        return mPairing;
    }

    /** False: the advertisement carries no local name, and TNT_PAIR is only the device's own name. */
    public synchronized void setNameAdvertised(boolean advertised) {
        mNameAdvertised = advertised;
    }

    synchronized boolean isNameAdvertised() {
        return mNameAdvertised;
    }

    public synchronized TNTUserInformation getUser(int slot) {
        return mUsers[slot];
    }

    public synchronized boolean knowsUuid(String uuid) {
        return mUuids.contains(uuid);
    }

    /** Whether a MEASURE request is open, so that a person stepping on now is measured. */
    public synchronized boolean isMeasuring() {
        return mWaitingMeasure != null;
    }

    /** A person weighs: the record is stored and a waiting MEASURE request is answered. */
    public void stepOn(TNTMeasurementInformation record) {
        TNTBLEPeripheral waiting;
        synchronized (this) {
            mRecords.add(record);
            waiting = mWaitingMeasure;
            mWaitingMeasure = null;
        }
        if (waiting != null) {
            waiting.onFrame(reply(TNTBLEMessage.TNTBLEMessageType.MEASURE, new byte[]{0}));
        }
    }

    void receive(TNTBLEPeripheral peripheral, byte[] frame) {
        int type = (frame[2] & 0xff) << 8 | (frame[3] & 0xff);
        byte[] payload = new byte[frame.length - 5];
        System.arraycopy(frame, 4, payload, 0, payload.length);
        byte[] data;
        synchronized (this) {
            switch (type) {
                case TNTBLEMessage.TNTBLEMessageType.VERIFY_UUID:
                    data = new byte[]{(byte) (mUuids.contains(new String(payload)) ? 0 : 1)};
                    break;
                case TNTBLEMessage.TNTBLEMessageType.SAVE_UUID:
                    mUuids.add(new String(payload));
                    data = new byte[]{0};
                    break;
                case TNTBLEMessage.TNTBLEMessageType.RETRIEVE_DEVICE_INFO:
                    data = new TNTDeviceInformation(peripheral.getDeviceType(), mModelName, mAddress).encode();
                    break;
                case TNTBLEMessage.TNTBLEMessageType.RETRIEVE_USER_INFO: {
                    TNTUserInformation user = payload[0] < mUsers.length ? mUsers[payload[0]] : null;
                    byte[] fields = user == null ? new byte[0] : user.encodeFields();
                    data = new byte[fields.length + 1];
                    data[0] = (byte) (user == null ? 1 : 0);
                    System.arraycopy(fields, 0, data, 1, fields.length);
                    break;
                }
                case TNTBLEMessage.TNTBLEMessageType.EXCHANGE_USER_INFO:
                    if (payload[0] < mUsers.length) {
                        mUsers[payload[0]] = TNTUserInformation.parse(payload, 2);
                        data = new byte[]{0};
                    } else {
                        data = new byte[]{1};
                    }
                    break;
                case TNTBLEMessage.TNTBLEMessageType.MEASURE:
                    mWaitingMeasure = peripheral;
                    return;
                case TNTBLEMessage.TNTBLEMessageType.RETRIEVE_MEASUREMENT_COUNT:
                    data = new byte[]{(byte) mRecords.size()};
                    break;
                case TNTBLEMessage.TNTBLEMessageType.RETRIEVE_MEASUREMENT_INFO: {
                    int index = mRecords.size() - (payload[0] & 0xff);
                    if (index < 0 || index >= mRecords.size()) {
                        peripheral.onFrame(new TNTBLEResponse(type, 2, new byte[0]).toBytes());
                        return;
                    }
                    data = mRecords.get(index).encode();
                    break;
                }
                default:
                    data = new byte[]{0};
            }
        }
        peripheral.onFrame(reply(type, data));
    }

    private static byte[] reply(int type, byte[] data) {
        return new TNTBLEResponse(type, 0, data).toBytes();
    }
}
