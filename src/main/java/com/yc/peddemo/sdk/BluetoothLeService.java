/*
 * Runs as a bound Android service that owns the one shared BluetoothGatt connection to a wearable,
 * turns on notifications for its data characteristics, and turns each device reply into an
 * ICallbackStatus code for the registered ICallback. initialize must succeed before connect,
 * reads, writes or notification setup, because each of these returns early while the static
 * adapter is null. connect closes any earlier GATT and hands the device to a ConnectTask posted
 * 1.5 seconds later. The static mBluetoothGatt is shared by every method here, by
 * ClearGattForDisConnect and, through initBluetoothGatt, by WriteCommandToBLE. The service passes
 * itself to its LocalBinder, GattCallback and ConnectTask.
 */
package com.yc.peddemo.sdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.yc.peddemo.utils.BleUuids;
import com.yc.peddemo.utils.GattAttributes;
import com.yc.peddemo.utils.GlobalVariable;

import java.util.List;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {
	private final String tag = "BluetoothLeService";
	private BluetoothManager bluetoothManager;
	/**
	 * Static, so every instance and the static helpers see the adapter that the latest initialize
	 * call stored; the null checks in connect, disconnect and the read, write and notification
	 * methods rely on it.
	 */
	private static BluetoothAdapter bluetoothAdapter;
	boolean connectFlag = false;
	private Handler connectHandler = new Handler();
	/**
	 * The only open connection, public and static; ClearGattForDisConnect and closeGatt close it
	 * and set it back to null, so readers must null-check it first.
	 */
	public static BluetoothGatt mBluetoothGatt = null;
	Handler rssiHandler;
	/**
	 * Matched against characteristic UUIDs in setNotification and setCharacteristicNotification to
	 * choose which descriptor writes to make.
	 */
	public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString(GattAttributes.HEART_RATE_MEASUREMENT);
	public static final UUID SAMPLE128_UUID = UUID.fromString(GattAttributes.SAMPLE128);
	public static final UUID AlERT_UUID = UUID.fromString(GattAttributes.ALERT);
	Handler secondHandler = new Handler();

	BleServiceStatusListener statusListener;

	/**
	 * onBind returns this same binder on every call.
	 */
	private final IBinder binder = new LocalBinder(this);

	/**
	 * Receives the GATT events for the connection and is given this service; same-package classes
	 * like it can call the package-private methods dispatchCommandResult and
	 * enableCharacteristicNotifications.
	 */
	final BluetoothGattCallback gattCallback = new GattCallback(this);

	private DataProcessing dataProcessing;
	WriteCommandToBLE writeCommand;
	Context context;
	/**
	 * Must be set through setICallback before replies arrive, since most branches of
	 * dispatchCommandResult call OnResult on it without a null check.
	 */
	ICallback callback;

	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;

	public BluetoothLeService() {
		super();

	}

	/**
	 * Static, so it can be called without a service instance; unlike closeGatt it leaves
	 * WriteCommandToBLE's reference untouched.
	 */
	public static void ClearGattForDisConnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Runs from onCreate and resets "ble_connected" to false each time the service is created;
	 * commit writes synchronously before returning.
	 */
	private void initDevices() {
		context = this.getApplicationContext();
		preferences = context.getSharedPreferences(GlobalVariable.SettingSP, 0);
		preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean("ble_connected", false);
		preferencesEditor.commit();

		writeCommand = new WriteCommandToBLE(context);
		dataProcessing = DataProcessing.getInstance(context);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initDevices();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Routes one reply: the first two characters of the text pick the command and the first four,
	 * when present, mark an end or failure ending in FD. The text needs at least two characters or
	 * substring throws, and branches that read value[1] need at least two bytes. For example,
	 * "B2FD…" gives curCommand "B2" and errorCommand "B2FD", so it reports OFFLINE_STEP_SYNC_OK,
	 * and any other "B2…" reports OFFLINE_STEP_SYNCING. Most branches fall through to
	 * OnResult(true, status).
	 */
	void dispatchCommandResult(StringBuilder stringBuilder, byte[] value) {
		int status;
		Intent intent;
		String curCommand = stringBuilder.toString().substring(0, 2);
		String errorCommand = "";
		// With two or three characters errorCommand stays empty, so no FD check matches; an "E5"
		// reply then counts as real-time rate data.
		if (stringBuilder.toString().length() >= 4) {
			errorCommand = stringBuilder.toString().substring(0, 4);
		}

		if (curCommand.equals("B1")) {
			dataProcessing.stepRealTimeDataOperate(value);
			status = ICallbackStatus.REAL_TIME_STEP;
		} else if (curCommand.equals("B2")) {
			// Offline step bytes go to processing even on the B2FD end reply; E6 below skips
			// processing on its end reply instead.
			dataProcessing.stepOffLineDataOperate(value, errorCommand, stringBuilder);
			if (!errorCommand.equals("B2FD")) {
				status = ICallbackStatus.OFFLINE_STEP_SYNCING;
			} else {
				status = ICallbackStatus.OFFLINE_STEP_SYNC_OK;
			}
		} else if (curCommand.equals("B4")) {
			dataProcessing.sleepRealTimeDataOperate(value);
			status = ICallbackStatus.REAL_TIME_SLEEP;
		} else if (curCommand.equals("B3")) {
			dataProcessing.sleepOffLineDataOperate(value, errorCommand, stringBuilder);
			if (errorCommand.equals("B3FD")) {
				status = ICallbackStatus.OFFLINE_SLEEP_SYNC_OK;
			} else {
				status = ICallbackStatus.OFFLINE_SLEEP_SYNCING;
			}
		} else if (curCommand.equals("A3")) {
			status = ICallbackStatus.SYNC_TIME_OK;
		} else if (curCommand.equals("A1")) {
			// The version is parsed from the reply text, not the raw bytes, and the callback fires
			// before the broadcast is sent.
			String versionString = dataProcessing.getBleVersion(stringBuilder
					.toString());
			status = ICallbackStatus.GET_BLE_VERSION_OK;
			callback.OnResult(true, status);
			intent = new Intent(GlobalVariable.READ_BLE_VERSION_ACTION);
			intent.putExtra("get_ble_version", versionString);
			sendBroadcast(intent);
			return;
		} else if (curCommand.equals("A9")) {
			status = ICallbackStatus.SET_STEPLEN_WEIGHT_OK;
		} else if (curCommand.equals("AA")) {
			// Here the callback's result flag carries the device's step/sleep status instead of a
			// fixed true.
			boolean result = dataProcessing.getBleStepAndSleepStatus(value);
			status = ICallbackStatus.GET_SPORT_STATUS_OK;
			callback.OnResult(result, status);
			return;
		} else if (curCommand.equals("A2")) {
			status = ICallbackStatus.GET_BLE_BATTERY_OK;
			callback.OnResult(true, status);
			int battery = dataProcessing.getBleBattery(value);
			intent = new Intent(GlobalVariable.READ_BATTERY_ACTION);
			intent.putExtra("get_ble_battery", battery);
			// Explicit to this app, so its manifest receiver gets it on Android 8 and later.
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
			return;
		} else if (curCommand.equals("C1")) {
			// The second byte, masked to 0–255, picks the acknowledged sub-command; an unknown
			// value returns without calling the callback at all.
			switch (value[1] & 0xff) {
				case 0x01:
					status = ICallbackStatus.SEND_INCALL_OR_SMS_NAME_OK;
					break;
				case 0x02:
					status = ICallbackStatus.SENG_INCALL_NUMBER_OK;
					break;
				case 0x03:
					status = ICallbackStatus.SEND_SMS_NUMBER_OK;
					break;
				case 0x04:
					status = ICallbackStatus.SENG_OFFHOOK_OK;
					break;
				default:
					return;
			}
		} else if (curCommand.equals("C3")) {
			switch (value[1] & 0xff) {
				case 0x01:
					status = ICallbackStatus.SENG_QQ_COMMAND_OK;
					break;
				case 0x02:
					status = ICallbackStatus.SENG_WECHAT_COMMAND_OK;
					break;
				default:
					return;
			}
		} else if (curCommand.equals("C4")) {
			switch (value[1] & 0xff) {
				case 0x02:
					status = ICallbackStatus.DISCOVERY_DEVICE_SHAKE;
					break;
				default:
					return;
			}
		} else if (curCommand.equals("D1")) {
			status = ICallbackStatus.PRESS_DEVICE_BUTTON;
		} else if (curCommand.equals("D3")) {
			switch (value[1] & 0xff) {
				case 0x00:
					status = ICallbackStatus.SEDENTARY_REMIND_CLOSE;
					break;
				case 0x01:
					status = ICallbackStatus.SEDENTARY_REMIND_OPEN;
					break;
				default:
					return;
			}
		} else if (curCommand.equals("E5")) {
			// A normal E5 reply is real-time rate data, handled with no callback; only E5FD is
			// reported, as RATE_TEST_FAILE with result true.
			if (!errorCommand.equals("E5FD")) {

				dataProcessing.rateRealTimeDataOperate(value);
				return;
			} else {
				status = ICallbackStatus.RATE_TEST_FAILE;
			}
		} else if (curCommand.equals("E6")) {
			if (errorCommand.equals("E6FD")) {
				status = ICallbackStatus.OFFLINE_RATE_SYNC_OK;
			} else {
				dataProcessing.rateOffLineDataOperate(value);
				status = ICallbackStatus.OFFLINE_RATE_SYNCING;
			}
		} else if (curCommand.equals("AB")) {
			// AB replies are accepted silently, with no processing and no callback.
			return;
		} else {
			// Any unlisted two-character command is the one case reported with result false.
			status = ICallbackStatus.OPERATION_FAILE;
			callback.OnResult(false, status);
			return;
		}
		callback.OnResult(true, status);
	}

	/**
	 * Walks every service and characteristic, casting the raw lists, and enables notifications on
	 * the hard-coded UUID and on BleUuids.NOTIFY_UUID; a null service list does nothing.
	 */
	void enableCharacteristicNotifications(List gattServices,
												   BluetoothGatt bluetoothGatt) {
		if (gattServices == null)
			return;

		for (Object object : gattServices) {
			BluetoothGattService gattService = (BluetoothGattService) object;

			List gattCharacteristics = gattService.getCharacteristics();
			for (Object object2 : gattCharacteristics) {
				BluetoothGattCharacteristic gattCharacteristic = (BluetoothGattCharacteristic) object2;
				UUID characteristicUUID = gattCharacteristic.getUuid();
				if (characteristicUUID.equals(UUID.fromString("000033f2-0000-1000-8000-00805f9b34fb"))) {
					setNotification(bluetoothGatt, gattCharacteristic,
							true);
				}

				if (characteristicUUID.equals(BleUuids.NOTIFY_UUID)) {
					setNotification(bluetoothGatt, gattCharacteristic,
							true);
				}
			}
		}
	}

	/**
	 * Returns only the result of the local setCharacteristicNotification; descriptor writes are
	 * made only for the three known UUIDs, and their results are ignored or only logged. Without
	 * an adapter or a GATT it returns false and touches nothing.
	 */
	private boolean setNotification(
			BluetoothGatt paramBluetoothGatt,
			BluetoothGattCharacteristic paramBluetoothGattCharacteristic,
			boolean enable) {
		if ((bluetoothAdapter == null) || (paramBluetoothGatt == null))
			return false;

		boolean notificationSet = paramBluetoothGatt.setCharacteristicNotification(
				paramBluetoothGattCharacteristic, enable);
		if (UUID_HEART_RATE_MEASUREMENT.equals(paramBluetoothGattCharacteristic
				.getUuid())) {
			BluetoothGattDescriptor localBluetoothGattDescriptor = paramBluetoothGattCharacteristic
					.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			localBluetoothGattDescriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			paramBluetoothGatt.writeDescriptor(localBluetoothGattDescriptor);
		}

		if (SAMPLE128_UUID.equals(paramBluetoothGattCharacteristic.getUuid())) {
			BluetoothGattDescriptor localBluetoothGattDescriptor = paramBluetoothGattCharacteristic
					.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			if (null != localBluetoothGattDescriptor) {
				// Writing zero bytes to the client configuration descriptor turns the device's
				// notifications off when enable is false.
				localBluetoothGattDescriptor.setValue(enable ?
						BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: new byte[]{0x00, 0x00});
				paramBluetoothGatt.writeDescriptor(localBluetoothGattDescriptor);
			}
		}

		if (BleUuids.NOTIFY_UUID.equals(paramBluetoothGattCharacteristic.getUuid())) {
			BluetoothGattDescriptor localBluetoothGattDescriptor = paramBluetoothGattCharacteristic
					.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			if (null != localBluetoothGattDescriptor) {
				localBluetoothGattDescriptor.setValue(enable ?
						BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: new byte[]{0x00, 0x00});
				boolean result = paramBluetoothGatt.writeDescriptor(localBluetoothGattDescriptor);
				Log.i("zznkey", "setCharacteristicNotification:" + "result = " + result);
			}
		}

		return notificationSet;
	}

	private void closeGattIfPresent() {
		if (mBluetoothGatt == null)
			return;
		closeGatt();
	}

	/**
	 * Also passes null to writeCommand.initBluetoothGatt so the writer stops holding the closed
	 * handle; with no open GATT nothing happens.
	 */
	final void closeGatt() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			writeCommand.initBluetoothGatt(null);
		}
	}

	/**
	 * Returns true once the connection is scheduled, not once it is made; the ConnectTask runs
	 * 1500 ms later on connectHandler. Any open GATT is closed first, so a new address replaces
	 * the old connection.
	 */
	public boolean connect(String address) {
		if ((bluetoothAdapter == null) || (address == null)) {
			Log.w(tag,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		closeGatt();
		Log.d(tag, "postDelayed mBluetoothGatt="
				+ mBluetoothGatt);
		// getRemoteDevice throws IllegalArgumentException for a malformed address rather than
		// returning null, so the null check covers only a null result.
		BluetoothDevice localBluetoothDevice = bluetoothAdapter
				.getRemoteDevice(address);
		if (localBluetoothDevice == null) {
			Log.w(this.tag,
					"postDelayed Device not found.  Unable to connect.");
			return false;
		}
		connectHandler.postDelayed(new ConnectTask(this,
				localBluetoothDevice), 1500L);
		return true;

	}

	/**
	 * Only asks the GATT to disconnect; the object stays in mBluetoothGatt until closeGatt or
	 * ClearGattForDisConnect releases it.
	 */
	public void disconnect() {
		if ((bluetoothAdapter == null) || (mBluetoothGatt == null)) {
			Log.w(this.tag, "BluetoothAdapter not initialized");
			return;
		}
		Log.w(this.tag, "mBluetoothGatt =" + mBluetoothGatt);
		mBluetoothGatt.disconnect();
	}

	/**
	 * Returns null with no GATT; otherwise a raw list of BluetoothGattService, in the form
	 * enableCharacteristicNotifications expects.
	 */
	public List getSupportedGattServices() {
		if (mBluetoothGatt == null)
			return null;
		return mBluetoothGatt.getServices();
	}

	/**
	 * Caches the BluetoothManager on first success but fetches the adapter again on every call,
	 * replacing the static shared by all instances.
	 */
	public boolean initialize() {
		if (bluetoothManager == null) {
			bluetoothManager = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE));
			if (bluetoothManager == null) {
				Log.e(tag, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();

		if (bluetoothAdapter == null) {
			Log.e(tag, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	public IBinder onBind(Intent paramIntent) {
		return binder;
	}

	/**
	 * When clients unbind, the connection is closed before the default result is returned.
	 */
	public boolean onUnbind(Intent paramIntent) {
		closeGattIfPresent();
		return super.onUnbind(paramIntent);
	}

	public void readCharacteristic(
			BluetoothGattCharacteristic paramBluetoothGattCharacteristic) {
		if ((bluetoothAdapter == null) || (mBluetoothGatt == null)) {
			Log.w(tag, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(paramBluetoothGattCharacteristic);
	}

	/**
	 * Unlike the other calls it skips the adapter check; the RSSI value arrives later through the
	 * GATT callback.
	 */
	public void readRssi() {
		if (mBluetoothGatt != null)
			mBluetoothGatt.readRemoteRssi();
	}

	public void setBleServiceStatusListener(
			BleServiceStatusListener paramBleServiceStatusListener) {
		statusListener = paramBleServiceStatusListener;
	}

	/**
	 * Same descriptor logic as setNotification, but it works on the shared mBluetoothGatt and
	 * returns nothing, so callers cannot see whether enabling worked.
	 */
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic paramBluetoothGattCharacteristic,
			boolean enable) {
		if ((bluetoothAdapter == null) || (mBluetoothGatt == null)) {
			Log.w(this.tag, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(
				paramBluetoothGattCharacteristic, enable);
		if (UUID_HEART_RATE_MEASUREMENT
				.equals(paramBluetoothGattCharacteristic.getUuid())) {
			BluetoothGattDescriptor localBluetoothGattDescriptor = paramBluetoothGattCharacteristic
					.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			localBluetoothGattDescriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(localBluetoothGattDescriptor);
		}

		if (SAMPLE128_UUID.equals(paramBluetoothGattCharacteristic.getUuid())) {
			BluetoothGattDescriptor localBluetoothGattDescriptor = paramBluetoothGattCharacteristic
					.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			if (null != localBluetoothGattDescriptor) {
				localBluetoothGattDescriptor.setValue(enable ?
						BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: new byte[]{0x00, 0x00});
				mBluetoothGatt.writeDescriptor(localBluetoothGattDescriptor);
			}
		}
		if (BleUuids.NOTIFY_UUID.equals(paramBluetoothGattCharacteristic.getUuid())) {
			BluetoothGattDescriptor localBluetoothGattDescriptor = paramBluetoothGattCharacteristic
					.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			if (null != localBluetoothGattDescriptor) {
				localBluetoothGattDescriptor.setValue(enable ?
						BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: new byte[]{0x00, 0x00});
				boolean result = mBluetoothGatt.writeDescriptor(localBluetoothGattDescriptor);
				Log.i("zznkey", "setCharacteristicNotification:" + "result = " + result);
			}
		}
	}

	public void setICallback(ICallback callback) {
		this.callback = callback;
	}

	public void setRssiHandler(Handler handler) {
		rssiHandler = handler;
	}

	/**
	 * A true result only means the write was queued; the device's response comes back through the
	 * GATT callback.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic paramBluetoothGattCharacteristic) {
		if ((bluetoothAdapter == null) || (mBluetoothGatt == null)) {
			Log.w(this.tag, "BluetoothAdapter not initialized");
			return;
		}

		boolean result = mBluetoothGatt.writeCharacteristic(paramBluetoothGattCharacteristic);
		Log.w(this.tag, "----------->writeCharacteristic result =" + result);
	}
}
