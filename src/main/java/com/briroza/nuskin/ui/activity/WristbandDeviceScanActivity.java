/*
 * Scans for Bluetooth LE wristbands, lists them, and connects or unbinds one through the shared
 * WristbandManager. Two fields carry the connection state: mExchangedWristand is the row whose
 * connection is pending, and mConnectedWristand is the row that is connected.
 * onConnectStatusChanged moves a row from the first to the second on success, or clears it on
 * failure. Scanning runs between onResume and onPause, where the manager callback is set and
 * cleared. When Bluetooth is off, onResume asks the user to enable it; a state receiver empties
 * the list when Bluetooth goes off and reconnects the last band when it comes on.
 */
package com.briroza.nuskin.ui.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.manager.WristbandManager;
import com.briroza.nuskin.model.Wristband;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.WristbandListAdapter;
import com.yc.peddemo.sdk.BLEServiceOperate;

public class WristbandDeviceScanActivity extends NuskinActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Request code of the enable-Bluetooth prompt, matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    public static final String TAG = WristbandDeviceScanActivity.class.getSimpleName();

    private TopBar mTopBar;
    private TextView mTip;
    private ListView mListView;
    private WristbandListAdapter mAdapter;
    private WristbandManager mWristbandManager;

    /**
     * Row whose connection is in progress, or null. It is set by connectWristand or
     * makeConnectingWristband and cleared by the connect status callback.
     */
    private Wristband mExchangedWristand;
    /**
     * Row currently shown as connected, or null. The unbind button is visible while it is set.
     */
    private Wristband mConnectedWristand;
    /**
     * onCreate returns before registering when BLE 4.0 is unsupported, so onDestroy checks this
     * flag first; unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean mReceiverRegistered = false;
    /** Set by the enable prompt until Bluetooth is on: the prompt's answer then reconnects. */
    private boolean mAskingBluetooth = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wristband_device_list);
        mWristbandManager = WristbandManager.getInstance(this);
        // Stops any scan left running; onResume starts a fresh one.
        mWristbandManager.stopScan();
        if (!mWristbandManager.getBLEServiceOperate().isSupportBle4_0()) {
            dialog(R.string.device_no_support, true);
            return;
        }

        Log.i(TAG, "mWristbandManager.getLastAddress() = " + mWristbandManager.getLastAddress());
        Log.i(TAG, "mWristbandManager.isConnected() = " + mWristbandManager.isConnected());
        // A band connected before the screen opened gets its data uploaded and a placeholder row
        // from makeConnectedWristband. mAdapter and mTopBar are used here, so initViews must
        // already have run.
        if (mWristbandManager.isConnected()) {
            mWristbandManager.uploadSportData();
            mWristbandManager.uploadMultiData();

            Wristband wristband = makeConnectedWristband();
            mAdapter.plusOneData(wristband);
            mConnectedWristand = wristband;
            mTopBar.setRightVisibility(View.VISIBLE);
        }

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBroadcastRecriver, filter);
        mReceiverRegistered = true;
    }

    @Override
    protected void initViews() {
        super.initViews();
        mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);
        // The unbind button stays hidden until a band is connected.
        mTopBar.setRightVisibility(View.INVISIBLE);

        mTip = (TextView) findViewById(R.id.tip);
        mTip.setOnClickListener(this);
        mAdapter = new WristbandListAdapter(this);

        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with setCallBack(null) in onPause, so scan and connection events are routed to
        // this screen from resume to pause.
        mWristbandManager.setCallBack(mCallBack);
        if (!mWristbandManager.getBLEServiceOperate().isBleEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Set before the prompt, so the receiver, seeing Bluetooth come on, leaves
            // reconnecting to onActivityResult.
            mAskingBluetooth = true;
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            mWristbandManager.startScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops and the callback is dropped when leaving the foreground; onResume
        // restores both.
        mWristbandManager.stopScan();
        mWristbandManager.setCallBack(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiverRegistered) {
            unregisterReceiver(mBroadcastRecriver);
            mReceiverRegistered = false;
        }
    }

    private WristbandManager.CallBack mCallBack = new WristbandManager.CallBack() {
        @Override
        public void onScanChanged(final BluetoothDevice device, final int rssi) {
            // Only devices of type DEVICE_TYPE_LE pass. Classic and dual-mode devices are dropped
            // before any row is built.
            if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // New scan rows start as disconnected. The adapter is changed on the UI
                    // thread.
                    Wristband wristband = new Wristband();
                    wristband.setAddress(device.getAddress());
                    wristband.setName(device.getName());
                    wristband.setStatus(WristbandManager.STATUS_DISCONNECT);
                    Log.i(TAG, "wristband status  = " + wristband.getAddress());
                    mAdapter.plusOneData(wristband);
                }
            });
        }

        @Override
        public void onScanStatusChanged(boolean isRunning) {
            // The tip doubles as the rescan button. It is disabled while a scan runs and enabled
            // with a button background when the scan stops.
            if (isRunning) {
                mTip.setText(R.string.searching);
                mTip.setBackgroundResource(android.R.color.transparent);
                mTip.setEnabled(false);
            } else {
                mTip.setText(R.string.search);
                mTip.setBackgroundResource(R.drawable.tip_bg);
                mTip.setEnabled(true);
            }
        }

        @Override
        public void onConnectStatusChanged(String address, final int status) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "onConnectStatusChanged status = " + status);
                    // wristband status: 1 connected, 2 connecting, 3 disconnected
                    switch (status) {
                        case WristbandManager.STATUS_CONNECTED:
                            // Only one row is shown as connected, so the previous connected row is
                            // marked disconnected first.
                            if (mConnectedWristand != null) {
                                mConnectedWristand.setStatus(WristbandManager.STATUS_DISCONNECT);
                            }

                            // A rescan dropped the pending row: the band that connected is shown
                            // as a connected row is at the screen's start.
                            if (mExchangedWristand == null) {
                                Log.i(TAG, "run: no wristand");
                                mExchangedWristand = makeConnectedWristband();
                            }

                            mConnectedWristand = mExchangedWristand;
                            mConnectedWristand.setStatus(WristbandManager.STATUS_CONNECTED);
                            mExchangedWristand = null;
                            mAdapter.setFirstDate(mConnectedWristand);
                            mListView.setSelection(0);
                            // The saved name is read back by makeConnectingWristband as the label
                            // of a reconnect row.
                            saveString("wristband_name", mConnectedWristand.getName());
                            // Item clicks, turned off by connectWristand, are accepted again.
                            mListView.setOnItemClickListener(WristbandDeviceScanActivity.this);
                            mTopBar.setRightVisibility(View.VISIBLE);
                            break;

                        case WristbandManager.STATUS_DISCONNECT:
                            String disconnectMessage;
                            // A pending attempt is reported as a failed connection ahead of a
                            // connected band being lost. With neither field set, only item clicks
                            // are restored.
                            if (mExchangedWristand != null) {
                                disconnectMessage = getString(R.string.wristband_connect_fail, mExchangedWristand.getShowName());
                                dialog(disconnectMessage);
                                mExchangedWristand.setStatus(WristbandManager.STATUS_DISCONNECT);
                                mAdapter.notifyDataSetChanged();
                                mExchangedWristand = null;
                            } else if (mConnectedWristand != null) {
                                disconnectMessage = getString(R.string.link_wristband_disconnect, mConnectedWristand.getShowName());
                                dialog(disconnectMessage);
                                mConnectedWristand.setStatus(WristbandManager.STATUS_DISCONNECT);
                                mAdapter.notifyDataSetChanged();
                                mConnectedWristand = null;
                                // No band is connected any more, so the unbind button is hidden.
                                mTopBar.setRightVisibility(View.INVISIBLE);
                            }

                            mListView.setOnItemClickListener(WristbandDeviceScanActivity.this);
                            break;
                    }
                }
            });
        }

        @Override
        public void onSyncStatusChanged(boolean isRunning) {

        }
    };

    private BroadcastReceiver mBroadcastRecriver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), BluetoothAdapter.ACTION_STATE_CHANGED)) {
                BLEServiceOperate bleServiceOperate = mWristbandManager.getBLEServiceOperate();
                Log.i(TAG, "ACTION_STATE_CHANGED" + bleServiceOperate.isBleEnabled());
                if (!bleServiceOperate.isBleEnabled()) {
                    // Bluetooth going off empties the list.
                    mAdapter.clear();
                } else if (mAskingBluetooth) {
                    // onActivityResult reconnects for the prompt, whichever of the two comes first.
                    mAskingBluetooth = false;
                } else {
                    // When Bluetooth turns on outside the enable prompt, the last wristband is
                    // marked as connecting, a scan starts after 3000 ms and it is reconnected.
                    makeConnectingWristband();
                    mWristbandManager.startScan(3000);
                    mWristbandManager.connectWristband();
                }
            }
        }
    };

    @Override
    public void onRightClick(View view) {
        super.onRightClick(view);
        // Unbind: after confirmation, the connected row is shown disconnected and both state
        // fields are cleared. The band is then disconnected, and removeAddress drops the
        // remembered address.
        new BaseDialog.Builder(this)
                .setMessage(R.string.ensure_unbind_wristband)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mConnectedWristand != null) {
                            mConnectedWristand.setStatus(WristbandManager.STATUS_DISCONNECT);
                            mAdapter.notifyDataSetChanged();
                        }
                        mConnectedWristand = null;
                        mExchangedWristand = null;
                        mTopBar.setRightVisibility(View.INVISIBLE);
                        mWristbandManager.disConnectWristband();
                        mWristbandManager.removeAddress();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        final Wristband wristand = mAdapter.getItem(position);
        // Tapping the connected row does nothing; any other row asks for confirmation before
        // connecting.
        if (wristand.getStatus() == WristbandManager.STATUS_CONNECTED) {
            Log.i(TAG, "already connected");
            return;
        }

        String message = getString(R.string.ensure_connect_wristband, wristand.getShowName());
        new BaseDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connectWristand(wristand);
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the enable-Bluetooth request is handled here.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // Unlike the receiver path, this scan starts at once. If the user refuses to
                // enable Bluetooth, the screen closes.
                if (resultCode == Activity.RESULT_OK) {
                    makeConnectingWristband();
                    mWristbandManager.startScan();
                    mWristbandManager.connectWristband();
                } else {
                    finish();
                }
                break;
        }
    }

    private void connectWristand(Wristband wristand) {
        // Item clicks stay off until the next connect status callback, so a second row can't be
        // tapped while this one connects.
        mListView.setOnItemClickListener(null);
        this.mExchangedWristand = wristand;
        mExchangedWristand.setStatus(WristbandManager.STATUS_CONNECTING);
        // The status is set before the connect call and the list is redrawn afterwards, so the row
        // shows as connecting.
        mWristbandManager.connectWristband(mExchangedWristand.getAddress());
        mAdapter.notifyDataSetChanged();
    }

    private void makeConnectingWristband() {
        // Builds the pending row for a reconnect to the last address. It is labelled with the name
        // saved on the last successful connection, or unknown_device if there is none. The row is
        // not added to the adapter here.
        mExchangedWristand = new Wristband();
        mExchangedWristand.setAddress(mWristbandManager.getLastAddress());
        mExchangedWristand.setName(mSharedPreferences.getString("wristband_name", getString(R.string.unknown_device)));
        mExchangedWristand.setStatus(WristbandManager.STATUS_CONNECTING);
    }

    private Wristband makeConnectedWristband() {
        // Placeholder for a band that is already connected, with the last address and a fixed
        // name.
        Wristband wristband = new Wristband();
        wristband.setAddress(mWristbandManager.getLastAddress());
        wristband.setName("M6");
        wristband.setStatus(WristbandManager.STATUS_CONNECTED);
        return wristband;
    }

    /**
     * Restarts discovery from an empty list. Both state fields are cleared, and a connected band
     * is re-added as the placeholder row. Calling stopScan before startScan restarts a scan that
     * is already running.
     */
    private void rescan() {
        mAdapter.clear();
        mConnectedWristand = null;
        mExchangedWristand = null;

        if (mWristbandManager.isConnected()) {
            mWristbandManager.uploadSportData();
            mWristbandManager.uploadMultiData();

            Wristband wristband = makeConnectedWristband();
            mAdapter.plusOneData(wristband);
            mConnectedWristand = wristband;
            mTopBar.setRightVisibility(View.VISIBLE);
        }

        mWristbandManager.stopScan();
        mWristbandManager.startScan();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The tip is the only view given this listener; tapping it rescans.
            case R.id.tip:
                rescan();
                break;
        }
    }
}
