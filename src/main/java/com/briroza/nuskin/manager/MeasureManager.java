/*
 * Keeps one process-wide manager and the scale currently connected to it. The first getInstance
 * call creates the BLE manager, and every call rebinds the Handler that receives results. A
 * connect callback stores the peripheral and registers this object as its listener, so later
 * peripheral replies arrive here. Each reply is turned into one of the BodyIndicatorsSyncActivity
 * codes through send, which drops the message when no handler is set, and user-slot replies also
 * fill the slot map.
 */
package com.briroza.nuskin.manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.briroza.nuskin.ui.activity.BodyIndicatorsSyncActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.synonor.comm.ble.TNTBLEManager;
import jp.co.synonor.comm.ble.TNTBLEPeripheral;
import jp.co.synonor.comm.ble.TNTDeviceInformation;
import jp.co.synonor.comm.ble.TNTMeasurementInformation;
import jp.co.synonor.comm.ble.TNTUserInformation;

/**
 * Owns the body-scale manager and the connected scale. Scale events reach the screen's Handler as
 * the BodyIndicatorsSyncActivity message codes; the profiles read from the scale's user slots are
 * kept by slot index ("0".."3").
 */
public class MeasureManager implements TNTBLEManager.TNTBLEManagerListener, TNTBLEPeripheral.TNTBLEPeripheralListener {

    private static final String TAG = "MeasureManager";

    /**
     * Status code of a successful scale request.
     */
    private static final int STATUS_OK = -1;

    /**
     * Created once and kept for the life of the process; the context of later calls is ignored.
     */
    private static MeasureManager sInstance;

    private TNTBLEManager mManager;
    private TNTBLEPeripheral mPeripheral;
    private Handler mHandler;
    /**
     * Keyed by slot string; a ConcurrentHashMap refuses null keys and values.
     */
    private Map<String, TNTUserInformation> mUserList = new ConcurrentHashMap<>();

    private MeasureManager(Context context) {
        mManager = new TNTBLEManager(context);
        // Manager callbacks arrive on the main thread; the scale's replies come from its worker
        // thread and are only turned into messages.
        mManager.setTNTBLEManagerListener(this, new Handler(Looper.getMainLooper()));
    }

    /**
     * The handler becomes the receiver of all later scale messages.
     */
    public static MeasureManager getInstance(Context context, Handler handler) {
        if (sInstance == null) {
            synchronized (MeasureManager.class) {
                if (sInstance == null) {
                    // The application context is used so the long-lived manager does not hold on
                    // to the calling activity.
                    sInstance = new MeasureManager(context.getApplicationContext());
                }
            }
        }
        // Runs on every call, so only the most recent caller's handler receives messages; an
        // earlier screen stops getting them.
        sInstance.setHandler(handler);
        return sInstance;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public TNTBLEManager getManager() {
        return mManager;
    }

    public TNTBLEPeripheral getPeripheral() {
        return mPeripheral;
    }

    public Map<String, TNTUserInformation> getUserList() {
        return mUserList;
    }

    /**
     * Replaces any profile already stored under the slot; a null slot or information throws
     * NullPointerException.
     */
    public void setUserList(TNTUserInformation information, String slot) {
        mUserList.put(slot, information);
    }

    private void send(int what, Object obj, Bundle data) {
        // Read once into a local, so a setHandler call between the null check and the send cannot
        // change the target.
        Handler handler = mHandler;
        if (handler == null) {
            Log.i(TAG, "send: no handler for " + what);
            return;
        }
        // obtainMessage reuses a pooled Message aimed at this handler; sendMessage queues it on
        // the handler's looper, so the screen handles it on its own thread.
        Message message = handler.obtainMessage(what, obj);
        if (data != null) {
            message.setData(data);
        }
        handler.sendMessage(message);
    }

    private void send(int what) {
        send(what, null, null);
    }

    @Override
    public void onTNTBLEManagerStateUpdated(int state) {
        Log.i(TAG, "manager state = " + state);
    }

    @Override
    public void onTNTBLEPeripheralConnected(TNTBLEManager manager, TNTBLEPeripheral peripheral, TNTDeviceInformation deviceInfo) {
        mPeripheral = peripheral;
        // From now on this object receives the scale's replies, which is what drives all callbacks
        // below.
        peripheral.setTNTBLEPeripheralListener(this);
        Bundle data = new Bundle();
        // The address is null when the scale supplied no device information.
        data.putString("address", deviceInfo != null ? deviceInfo.getBluetoothAddress() : null);
        send(BodyIndicatorsSyncActivity.IS_CONNECT, null, data);
    }

    @Override
    public void onTNTBLEPeripheralDisconnected(TNTBLEManager manager, TNTBLEPeripheral peripheral, int statusCode) {
        Log.i(TAG, "disconnected, status = " + statusCode);
        // After a disconnect getPeripheral returns null, so callers must check it before issuing
        // requests.
        mPeripheral = null;
        send(BodyIndicatorsSyncActivity.DIS_CONNECT);
    }

    @Override
    public void onTNTBLEPeripheralConnectionIgnored(TNTBLEManager manager, int reason) {
        Log.i(TAG, "connection ignored, reason = " + reason);
        send(BodyIndicatorsSyncActivity.CONNECT_ERR);
    }

    @Override
    public void onTNTBLEPeripheralConnectionFailed(TNTBLEManager manager, TNTBLEPeripheral peripheral, int statusCode) {
        Log.i(TAG, "connection failed, status = " + statusCode);
        mPeripheral = null;
        send(BodyIndicatorsSyncActivity.CONNECT_ERR);
    }

    @Override
    public void onUUIDSaved(TNTBLEPeripheral peripheral, int statusCode) {
        // A failure here reports SAVE_UUID_FAIL rather than the generic CONNECT_ERR, so the screen
        // can tell the two apart.
        send(statusCode == STATUS_OK ? BodyIndicatorsSyncActivity.SAVE_UUID : BodyIndicatorsSyncActivity.SAVE_UUID_FAIL);
    }

    /**
     * A finished measurement starts reading the scale's records.
     */
    @Override
    public void onMeasurementCompleted(TNTBLEPeripheral peripheral, int statusCode) {
        send(statusCode == STATUS_OK ? BodyIndicatorsSyncActivity.MEASURE_START : BodyIndicatorsSyncActivity.CONNECT_ERR);
    }

    @Override
    public void onMeasurementCountRetrieved(TNTBLEPeripheral peripheral, int count, int statusCode) {
        Log.i(TAG, "measurement count = " + count);
        // Zero records count as an error: count 0 with STATUS_OK still sends CONNECT_ERR, and only
        // count 3 with STATUS_OK sends MEASURE_COUNT.
        if (statusCode == STATUS_OK && count > 0) {
            send(BodyIndicatorsSyncActivity.MEASURE_COUNT);
        } else {
            send(BodyIndicatorsSyncActivity.CONNECT_ERR);
        }
    }

    @Override
    public void onMeasurementInformationRetrieved(TNTBLEPeripheral peripheral, TNTMeasurementInformation info, int statusCode) {
        // The measurement object travels as the message's obj and reaches the handler unchanged.
        if (statusCode == STATUS_OK && info != null) {
            send(BodyIndicatorsSyncActivity.MEASURE_FINISH, info, null);
        } else {
            send(BodyIndicatorsSyncActivity.CONNECT_ERR);
        }
    }

    /**
     * Keeps the slot's profile (an empty one for a free slot) and reports its birthday in
     * milliseconds, its gender and its height; a free slot reports 0, -1 and "0".
     */
    @Override
    public void onUserInformationRetrieved(TNTBLEPeripheral peripheral, int userId, TNTUserInformation info, int statusCode) {
        if (statusCode != STATUS_OK) {
            send(BodyIndicatorsSyncActivity.CONNECT_ERR);
            return;
        }
        Bundle data = new Bundle();
        if (info == null) {
            // The empty profile stands in for the null one because the map cannot store null.
            info = new TNTUserInformation();
            data.putLong("birthday", 0);
            data.putInt("sex", -1);
            data.putString("tall", "0");
        } else {
            // getTime gives milliseconds since the epoch; a missing birthday is sent as 0 like a
            // free slot.
            data.putLong("birthday", info.getDateOfBirth() != null ? info.getDateOfBirth().getTime() : 0);
            data.putInt("sex", info.getGender());
            data.putString("tall", info.getHeight() != null ? info.getHeight() : "0");
        }
        // A userId of 2 is stored under "2", the same key form that setUserList uses, replacing
        // any earlier profile for that slot.
        mUserList.put(Integer.toString(userId), info);
        send(BodyIndicatorsSyncActivity.SELECT_USER, null, data);
    }

    @Override
    public void onUserInformationSaved(TNTBLEPeripheral peripheral, int userId, int statusCode) {
        send(statusCode == STATUS_OK ? BodyIndicatorsSyncActivity.SAVE_USER : BodyIndicatorsSyncActivity.CONNECT_ERR);
    }
}
