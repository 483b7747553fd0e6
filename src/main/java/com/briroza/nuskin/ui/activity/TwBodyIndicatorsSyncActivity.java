/*
 * Connects to a Bluetooth LE scale, takes its measurements as they are indicated and posts them as
 * a body record. A click starts a scan filtered on the weight and body composition services; the
 * first result stops the scan and opens a GATT connection. After service discovery the feature
 * characteristics are read and indications enabled one step at a time through mGattQueue, each
 * GATT callback starting the next step. Indicated packets are parsed against the saved features
 * and merged into mMeasure on the UI thread, which fills the result text and enables saving once a
 * weight is known.
 */
package com.briroza.nuskin.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.util.TwBodyScaleUtils;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Sync with the "TW" scale, a standard Bluetooth weight scale / body composition device: scan,
 * read its feature characteristics, take the indicated measurements (parsed by TwBodyScaleUtils)
 * and save them as a body record like BodyIndicatorsSyncActivity does.
 */
public class TwBodyIndicatorsSyncActivity extends NuskinActivity implements View.OnClickListener {

    private static final String TAG = "TwBodyIndicatorsSync";

    /**
     * Standard 16-bit assigned numbers for the weight scale and body composition services, their
     * feature and measurement characteristics, and the client configuration descriptor.
     */
    private static final UUID WEIGHT_SERVICE = uuid16(0x181D);
    private static final UUID WEIGHT_FEATURE = uuid16(0x2A9E);
    private static final UUID WEIGHT_MEASUREMENT = uuid16(0x2A9D);
    private static final UUID BODY_SERVICE = uuid16(0x181B);
    private static final UUID BODY_FEATURE = uuid16(0x2A9B);
    private static final UUID BODY_MEASUREMENT = uuid16(0x2A9C);
    private static final UUID CLIENT_CONFIG = uuid16(0x2902);

    private static final int REQUEST_BT_ENABLE = 1;
    /** Without a scale found within this time the scan stops. */
    private static final long SCAN_PERIOD = 15 * 1000;

    private TextView mStatus;
    private TextView mResult;
    private Button mConnect;
    private Button mSave;
    private LoadingDialog mLoadingDialog;

    private BluetoothAdapter mAdapter;
    private BluetoothGatt mGatt;
    /**
     * True from startScan until stopScan; it also tells onClick whether a click cancels, and it
     * drops scan results that arrive after the scan ended.
     */
    private boolean mScanning;
    /** GATT allows one operation at a time: the reads and indication writes wait here. */
    private final LinkedList<Object> mGattQueue = new LinkedList<Object>();
    /**
     * Parsed feature flags of each service, set by the feature reads and handed to the measurement
     * parsers; they stay null if a read failed or the service is absent.
     */
    private Map<String, String> mWeightFeature;
    private Map<String, String> mBodyFeature;
    /**
     * Merged readings from both services; a later packet overwrites keys of an earlier one.
     */
    private final Map<String, String> mMeasure = new HashMap<String, String>();

    private static UUID uuid16(int id) {
        // Fills a 16-bit number into the Bluetooth base UUID: 0x2902 gives
        // 00002902-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scan timeout is posted on this Handler, so it must exist before any scan can start.
        mHandler = new Handler();
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        setContentView(R.layout.activity_tw_body_indicators_sync);
        // Without an adapter the device cannot do Bluetooth; the click and destroy paths check
        // mAdapter before touching it.
        if (mAdapter == null) {
            dialog(R.string.device_no_support, true);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setText(R.string.tw_sync_title);
        topBar.setOnTopBarListener(this);
        mStatus = (TextView) findViewById(R.id.tw_status);
        mResult = (TextView) findViewById(R.id.tw_result);
        mConnect = (Button) findViewById(R.id.tw_connect);
        mConnect.setOnClickListener(this);
        mSave = (Button) findViewById(R.id.tw_save);
        mSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Save is its own button; every other click comes from the connect button, whose meaning
        // follows the state: cancel while scanning or connected, ask to turn Bluetooth on when it
        // is off, otherwise scan.
        if (v.getId() == R.id.tw_save) {
            save();
        } else if (mGatt != null || mScanning) {
            disconnect();
            mStatus.setText(R.string.str_weight_device_cancel);
        } else if (mAdapter != null && !mAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_BT_ENABLE);
        } else if (mAdapter != null) {
            startScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scanning starts only if the user agreed to turn Bluetooth on; a refusal leaves the
        // screen idle.
        if (requestCode == REQUEST_BT_ENABLE && resultCode == RESULT_OK) {
            startScan();
        }
    }

    private void startScan() {
        // Two filters match a device that advertises either service.
        List<ScanFilter> filters = Arrays.asList(
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BODY_SERVICE)).build(),
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(WEIGHT_SERVICE)).build());
        mAdapter.getBluetoothLeScanner().startScan(filters,
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
        mScanning = true;
        mStatus.setText(R.string.tw_sync_scanning);
        // While scanning the button reads as disconnect, so a second click cancels the scan.
        mConnect.setText(R.string.str_weight_device_disconnect);
        // Gives up after SCAN_PERIOD unless stopScan removes this first.
        mHandler.postDelayed(mScanTimeout, SCAN_PERIOD);
    }

    private void stopScan() {
        // Removing the timeout first keeps it from firing after a scan already ended by a result
        // or a cancel.
        mHandler.removeCallbacks(mScanTimeout);
        if (mScanning) {
            mScanning = false;
            // getBluetoothLeScanner returns null while Bluetooth is off, so the stop is skipped
            // then.
            if (mAdapter.isEnabled()) {
                mAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            }
        }
    }

    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
            mStatus.setText(R.string.str_weight_device_no_device);
            mConnect.setText(R.string.str_weight_device_connect);
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results can still arrive after stopScan; only the first one while scanning is used.
            if (!mScanning) {
                return;
            }
            stopScan();
            BluetoothDevice device = result.getDevice();
            Log.i(TAG, "found scale " + device.getAddress());
            // mGatt identifies this connection when the disconnect callback arrives.
            mGatt = device.connectGatt(TwBodyIndicatorsSyncActivity.this, false, mGattCallback);
        }
    };

    private void disconnect() {
        stopScan();
        if (mGatt != null) {
            // close releases the client; with mGatt null, a later disconnect callback of this
            // connection is ignored.
            mGatt.close();
            mGatt = null;
        }
        // Pending steps of the closed connection must not run on a later one.
        mGattQueue.clear();
        mConnect.setText(R.string.str_weight_device_connect);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // GATT callbacks run off the UI thread, so view changes go through runOnUiThread.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the loss of the current connection counts as a failure; a
                        // connection the user already closed or replaced is ignored.
                        if (mGatt == gatt) {
                            disconnect();
                            mStatus.setText(R.string.str_weight_device_connect_fail);
                        }
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<Object> operations = new ArrayList<Object>();
            BluetoothGattService weight = gatt.getService(WEIGHT_SERVICE);
            BluetoothGattService body = gatt.getService(BODY_SERVICE);
            // Features first: the measurements are scaled by them.
            if (weight != null && weight.getCharacteristic(WEIGHT_FEATURE) != null) {
                operations.add(weight.getCharacteristic(WEIGHT_FEATURE));
            }
            if (body != null && body.getCharacteristic(BODY_FEATURE) != null) {
                operations.add(body.getCharacteristic(BODY_FEATURE));
            }
            // Only the configuration descriptor is queued here; nextOperation turns it into
            // enabling indications.
            if (weight != null && weight.getCharacteristic(WEIGHT_MEASUREMENT) != null) {
                operations.add(weight.getCharacteristic(WEIGHT_MEASUREMENT).getDescriptor(CLIENT_CONFIG));
            }
            if (body != null && body.getCharacteristic(BODY_MEASUREMENT) != null) {
                operations.add(body.getCharacteristic(BODY_MEASUREMENT).getDescriptor(CLIENT_CONFIG));
            }
            // The queue is shared with nextOperation, which runs from the GATT callbacks, so it is
            // touched only under its lock.
            synchronized (mGattQueue) {
                mGattQueue.addAll(operations);
            }
            // Starts the chain: each read or descriptor-write callback below polls the next step,
            // and an empty queue ends it.
            nextOperation(gatt);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mStatus.setText(R.string.tw_sync_connected);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only the two feature characteristics are read, so anything but the weight
                // feature is taken as the body feature.
                if (WEIGHT_FEATURE.equals(characteristic.getUuid())) {
                    mWeightFeature = TwBodyScaleUtils.unpackWeightFeature(characteristic.getValue());
                } else {
                    mBodyFeature = TwBodyScaleUtils.unpackBodyFeature(characteristic.getValue());
                }
            }
            // The next step runs even after a failed read, so one failure does not stall the
            // chain.
            nextOperation(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The write status is not checked; the chain goes on either way.
            nextOperation(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only the two measurement characteristics get indications, so anything other than the
            // weight measurement is parsed as a body packet.
            final Map<String, String> values = WEIGHT_MEASUREMENT.equals(characteristic.getUuid())
                    ? TwBodyScaleUtils.unpackWeightMeasurement(mWeightFeature, characteristic.getValue())
                    : TwBodyScaleUtils.unpackBodyMeasurement(mBodyFeature, characteristic.getValue());
            // A null result means the parser rejected the packet; it is logged and dropped.
            if (values == null) {
                Log.i(TAG, "short measurement packet of " + characteristic.getUuid());
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mMeasure changes only here on the UI thread, so showMeasure and save read it
                    // without locking.
                    mMeasure.putAll(values);
                    showMeasure();
                }
            });
        }
    };

    private void nextOperation(BluetoothGatt gatt) {
        Object operation;
        synchronized (mGattQueue) {
            operation = mGattQueue.poll();
        }
        // A characteristic means read it; a descriptor means enable indications, first the local
        // notification flag and then the client configuration write that tells the scale. Anything
        // else, such as the null of an empty queue, does nothing.
        if (operation instanceof BluetoothGattCharacteristic) {
            gatt.readCharacteristic((BluetoothGattCharacteristic) operation);
        } else if (operation instanceof BluetoothGattDescriptor) {
            BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) operation;
            gatt.setCharacteristicNotification(descriptor.getCharacteristic(), true);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    private String value(String key) {
        String value = mMeasure.get(key);
        // A missing reading counts as "0", and a decimal comma becomes a point, so "72,5" turns
        // into "72.5" for parsing and for the server.
        return TextUtils.isEmpty(value) ? "0" : value.replace(',', '.');
    }

    private void showMeasure() {
        mResult.setText(getString(R.string.tw_sync_result, value("weight"), value("bmi"),
                value("bodyfatPercentage"), value("muscleMass"), value("bodyWaterMass")));
        // Saving needs at least a weight; the other values default to "0".
        mSave.setEnabled(mMeasure.containsKey("weight"));
    }

    private void save() {
        final String weight = value("weight");
        JSONObject param = new JSONObject();
        try {
            // Both parses feed only the moisture share: weight 70 and water mass 35 give 35 * 100
            // / 70 = 50, sent as "50.0", and a zero weight gives "0.0".
            float weightValue = Float.parseFloat(weight);
            float water = Float.parseFloat(value("bodyWaterMass"));
            param.put("weighingDate", System.currentTimeMillis());
            param.put("currentWeight", weight);
            param.put("fatRatio", value("bodyfatPercentage"));
            param.put("muscleRatio", value("muscleMass"));
            param.put("bmi", value("bmi"));
            // The scale gives body water as a mass; the record keeps it as a share of the weight.
            param.put("moisture", String.format("%.1f", weightValue > 0 ? water * 100 / weightValue : 0).replace(',', '.'));
            param.put("metabolism", value("basalMetabolosm"));
            param.put("isAuto", 0);
        } catch (JSONException e) {
            Log.e(TAG, "save", e);
            return;
        }
        mLoadingDialog = LoadingDialog.show(this);
        NuskinHttp.post(this, Url.getSaveRecord(), param.toString(), new HttpCallBack(this) {
            @Override
            public boolean onError(String message, int errorCode, Exception e) {
                LoadingDialog.dismiss(mLoadingDialog);
                return super.onError(message, errorCode, e);
            }

            @Override
            public void onSuccess(String result) {
                LoadingDialog.dismiss(mLoadingDialog);
                // The connection is closed before leaving, since this screen is finished.
                disconnect();
                // The home refresh flag and the current weight preference are updated for the new
                // record.
                saveBoolean("home_info_need_refresh", true);
                saveString("key_current_weight", weight);
                startActivity(new Intent(TwBodyIndicatorsSyncActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // disconnect is skipped when there is no adapter, since nothing was started then.
        if (mAdapter != null) {
            disconnect();
        }
        super.onDestroy();
    }
}
