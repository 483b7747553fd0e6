// Part of the wristband SDK stand-in (no SDK class): a simulated band. A test adds one with
// add(address); scans then find it, BluetoothLeService.connect links to it, and it answers the
// app's commands with packets over the same GATT callback a real band's notifications take (format
// in DataProcessing). Its steps, sleep and battery are set through this class.
package com.yc.peddemo.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.yc.peddemo.utils.BleUuids;
import com.yc.peddemo.utils.CalendarUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SimulatedBand {
    private static final List<SimulatedBand> sBands = new ArrayList<SimulatedBand>();
    private static SimulatedBand sLinked;
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final String mAddress;
    private final int mRssi;
    private final Map<String, Integer> mSteps = new TreeMap<String, Integer>();
    private final Map<String, int[]> mSleep = new TreeMap<String, int[]>();
    private int mBattery = 100;
    private int mVibrations;
    private BluetoothGattCallback mCallback;
    private BluetoothGatt mGatt;

    private SimulatedBand(String address, int rssi) {
        mAddress = address;
        mRssi = rssi;
    }

    /** A band in range with that MAC address ("AA:BB:CC:DD:EE:FF") and signal strength. */
    public static synchronized SimulatedBand add(String address, int rssi) {
        SimulatedBand band = new SimulatedBand(address, rssi);
        sBands.add(band);
        return band;
    }

    static synchronized List<SimulatedBand> all() {
        return new ArrayList<SimulatedBand>(sBands);
    }

    static synchronized SimulatedBand find(String address) {
        for (SimulatedBand band : sBands) {
            if (band.mAddress.equalsIgnoreCase(address)) {
                return band;
            }
        }
        return null;
    }

    static synchronized SimulatedBand linked() {
        return sLinked;
    }

    static synchronized void unlink() {
        if (sLinked != null) {
            sLinked.mCallback = null;
            sLinked.mGatt = null;
            sLinked = null;
        }
    }

    public String getAddress() {
        return mAddress;
    }

    public int getRssi() {
        return mRssi;
    }

    /** Today's step count; a linked band reports it at once. */
    public synchronized void setSteps(int steps) {
        mSteps.put(CalendarUtils.getCalendar(0), steps);
        if (isLinked()) {
            notify(new byte[]{(byte) 0xB1, (byte) (steps >> 16), (byte) (steps >> 8), (byte) steps});
        }
    }

    /** Steps of an earlier day (dayOffset -1 = yesterday), sent on the next step sync. */
    public synchronized void setSteps(int dayOffset, int steps) {
        mSteps.put(CalendarUtils.getCalendar(dayOffset), steps);
    }

    /** Sleep of the night that ends on day dayOffset (0 = last night), sent on the next sleep sync. */
    public synchronized void setSleep(int dayOffset, int deepMinutes, int lightMinutes) {
        mSleep.put(CalendarUtils.getCalendar(dayOffset), new int[]{deepMinutes, lightMinutes});
    }

    /** Battery percentage; a linked band reports it at once. */
    public synchronized void setBattery(int percent) {
        mBattery = percent;
        if (isLinked()) {
            notify(new byte[]{(byte) 0xA2, (byte) percent});
        }
    }

    public synchronized int getBattery() {
        return mBattery;
    }

    /** How many times the app made the band vibrate. */
    public synchronized int getVibrations() {
        return mVibrations;
    }

    public synchronized boolean isLinked() {
        return sLinked == this;
    }

    /** The band goes out of range: the link reports a disconnection. */
    public void disconnect() {
        final BluetoothGattCallback callback;
        final BluetoothGatt gatt;
        synchronized (this) {
            callback = mCallback;
            gatt = mGatt;
        }
        if (callback != null) {
            callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    void link(BluetoothGattCallback callback, BluetoothGatt gatt) {
        synchronized (SimulatedBand.class) {
            sLinked = this;
        }
        synchronized (this) {
            mCallback = callback;
            mGatt = gatt;
        }
        // The band accepts the GATT the app opened, so the app's gatt.disconnect() drops it again.
        gatt.connect();
    }

    synchronized void onCommand(byte[] command) {
        switch (command[0] & 0xff) {
            case 0xB2:
                for (Map.Entry<String, Integer> e : mSteps.entrySet()) {
                    int s = e.getValue();
                    byte[] d = date(e.getKey());
                    notify(new byte[]{(byte) 0xB2, d[0], d[1], d[2], (byte) (s >> 16), (byte) (s >> 8), (byte) s});
                }
                notify(new byte[]{(byte) 0xB2, (byte) 0xFD});
                break;
            case 0xB3:
                for (Map.Entry<String, int[]> e : mSleep.entrySet()) {
                    int[] s = e.getValue();
                    byte[] d = date(e.getKey());
                    notify(new byte[]{(byte) 0xB3, d[0], d[1], d[2], (byte) (s[0] >> 8), (byte) s[0],
                            (byte) (s[1] >> 8), (byte) s[1]});
                }
                notify(new byte[]{(byte) 0xB3, (byte) 0xFD});
                break;
            case 0xAB:
                mVibrations += command[1];
                notify(new byte[]{(byte) 0xAB, 0});
                break;
        }
    }

    private static byte[] date(String day) {
        return new byte[]{(byte) (Integer.parseInt(day.substring(0, 4)) - 2000),
                (byte) Integer.parseInt(day.substring(4, 6)), (byte) Integer.parseInt(day.substring(6, 8))};
    }

    /** Sends one packet on the notify characteristic, in order, from the main thread. */
    private void notify(byte[] packet) {
        final BluetoothGattCallback callback = mCallback;
        final BluetoothGatt gatt = mGatt;
        final BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(BleUuids.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(packet);
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCharacteristicChanged(gatt, c);
            }
        });
    }
}
