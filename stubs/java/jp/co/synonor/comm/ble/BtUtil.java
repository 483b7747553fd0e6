// Stand-in for the scale SDK's jp.co.synonor.comm.ble.BtUtil: byte helpers for the message frames
// and advertisements, and (as an instance) TNTBLEManager's PeripheralCallback, which turns the
// peripheral's connection events into manager state and TNTBLEManagerListener calls.
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;

final class BtUtil implements TNTBLEPeripheral.PeripheralCallback {
    private final TNTBLEManager mManager;

    BtUtil(TNTBLEManager manager) {
        mManager = manager;
    }

    static final class AdvertiseData {
        String localName;

        /** Reads the AD structures; type 0x08/0x09 is the (short/complete) local name. */
        static AdvertiseData parse(byte[] record) {
            AdvertiseData data = new AdvertiseData();
            int i = 0;
            while (record != null && i < record.length && record[i] != 0) {
                int len = record[i] & 0xff;
                if (i + len >= record.length) {
                    break;
                }
                int type = record[i + 1] & 0xff;
                if (type == 0x08 || type == 0x09) {
                    data.localName = new String(record, i + 2, len - 1, Charset.forName("UTF-8"));
                }
                i += len + 1;
            }
            return data;
        }

        static byte[] localNameRecord(String name) {
            byte[] n = name.getBytes(Charset.forName("UTF-8"));
            byte[] record = new byte[n.length + 2];
            record[0] = (byte) (n.length + 1);
            record[1] = 0x09;
            System.arraycopy(n, 0, record, 2, n.length);
            return record;
        }
    }

    static String getDeviceName(BluetoothDevice device) {
        try {
            return device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    /** Shows the scale under its model name; false when not needed or not allowed. */
    static boolean updateDeviceAlias(BluetoothDevice device, String name) {
        if (name == null || name.equals(getDeviceName(device))) {
            return false;
        }
        try {
            return device.setAlias(name) == 0;
        } catch (RuntimeException e) {
            Log.i("TNTBLE", "setAlias: " + e);
            return false;
        }
    }

    /** Big-endian; returns the sum of the two bytes for the frame checksum. */
    static int writeShort(int value, OutputStream out) throws IOException {
        out.write((value >> 8) & 0xff);
        out.write(value & 0xff);
        return ((value >> 8) & 0xff) + (value & 0xff);
    }

    /** 7 bits year since 2000, 4 bits month, 5 bits day. */
    static int encodeDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return (c.get(Calendar.YEAR) - 2000) << 9 | (c.get(Calendar.MONTH) + 1) << 5 | c.get(Calendar.DAY_OF_MONTH);
    }

    /** Hours, minutes, seconds, one byte each. */
    static int encodeTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.HOUR_OF_DAY) << 16 | c.get(Calendar.MINUTE) << 8 | c.get(Calendar.SECOND);
    }

    static void writeTime(int time, OutputStream out) throws IOException {
        out.write((time >> 16) & 0xff);
        out.write((time >> 8) & 0xff);
        out.write(time & 0xff);
    }

    @Override
    public void onConnected(final TNTBLEPeripheral peripheral, final TNTDeviceInformation info) {
        mManager.setState(TNTBLEManager.TNTBLEManagerState.READY);
        final TNTBLEManager.TNTBLEManagerListener listener = mManager.listener;
        if (listener == null) {
            return;
        }
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                listener.onTNTBLEPeripheralConnected(mManager, peripheral, info);
            }
        };
        deliver(mManager, notify);
    }

    /** Runs a listener call on the manager's callbackHandler, or at once when it has none. */
    static void deliver(TNTBLEManager manager, Runnable notify) {
        if (manager.callbackHandler != null) {
            manager.callbackHandler.post(notify);
        } else {
            notify.run();
        }
    }

    @Override
    public void onConnectionFailed(TNTBLEPeripheral peripheral, int statusCode) {
        synchronized (mManager) {
            mManager.peripheral = null;
        }
        TNTBLEManager.failConnection(mManager, statusCode);
    }

    @Override
    public void onDisconnected(TNTBLEPeripheral peripheral, int statusCode) {
        new DisconnectTask(mManager, false).onDisconnected(peripheral, statusCode);
    }
}
