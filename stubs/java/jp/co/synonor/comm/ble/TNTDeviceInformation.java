// Stand-in for the scale SDK's jp.co.synonor.comm.ble.TNTDeviceInformation: the reply to
// RETRIEVE_DEVICE_INFO, "model,bluetooth address" in ASCII.
package jp.co.synonor.comm.ble;

import java.nio.charset.Charset;

public class TNTDeviceInformation {
    private final int mDeviceType;
    private final String mModelName;
    private final String mBluetoothAddress;

    TNTDeviceInformation(int deviceType, String modelName, String bluetoothAddress) {
        mDeviceType = deviceType;
        mModelName = modelName;
        mBluetoothAddress = bluetoothAddress;
    }

    static TNTDeviceInformation parse(int deviceType, byte[] data) {
        String[] f = new String(data, Charset.forName("US-ASCII")).split(",", 2);
        return new TNTDeviceInformation(deviceType, f[0], f.length > 1 ? f[1] : null);
    }

    byte[] encode() {
        return (mModelName + "," + mBluetoothAddress).getBytes(Charset.forName("US-ASCII"));
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getBluetoothAddress() {
        return mBluetoothAddress;
    }
}
