// Stand-in for the wristband SDK's com.yc.peddemo.sdk.BLEServiceOperate: binds BluetoothLeService
// and runs LE scans; results go to the DeviceScanInterfacer, simulated bands (SimulatedBand.add)
// included.
package com.yc.peddemo.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public class BLEServiceOperate {
    private static final String TAG = "BLEServiceOperate";
    private static BLEServiceOperate sInstance;
    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeService mService;
    private DeviceScanInterfacer mScanListener;
    private boolean mScanning;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((LocalBinder) binder).getService();
            if (!mService.initialize()) {
                Log.e(TAG, "BluetoothLeService not initialized");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    found(device, rssi);
                }
            });
        }
    };

    private BLEServiceOperate(Context context) {
        mContext = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager == null ? null : manager.getAdapter();
        context.bindService(new Intent(context, BluetoothLeService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public static synchronized BLEServiceOperate getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BLEServiceOperate(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Null until the service is bound. */
    public BluetoothLeService getBleService() {
        return mService;
    }

    public boolean isSupportBle4_0() {
        return mAdapter != null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBleEnabled() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    public void setDeviceScanListener(DeviceScanInterfacer listener) {
        mScanListener = listener;
    }

    public void startLeScan() {
        if (!isBleEnabled()) {
            Log.w(TAG, "Bluetooth is off");
            return;
        }
        mScanning = true;
        mAdapter.startLeScan(mLeScanCallback);
        // Unlike the real SDK, each band added through SimulatedBand.add is also reported once per
        // scan start. The report is posted to the main looper, and found drops it if stopLeScan
        // ran first.
        for (final SimulatedBand band : SimulatedBand.all()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    found(mAdapter.getRemoteDevice(band.getAddress()), band.getRssi());
                }
            });
        }
    }

    public void stopLeScan() {
        mScanning = false;
        if (mAdapter != null) {
            mAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private void found(BluetoothDevice device, int rssi) {
        if (mScanning && mScanListener != null) {
            mScanListener.LeScanCallback(device, rssi);
        }
    }
}
