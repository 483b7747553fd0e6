// Stand-in for the wristband SDK's com.yc.peddemo.sdk.LocalBinder: hands out the bound service.
package com.yc.peddemo.sdk;

import android.os.Binder;

public class LocalBinder extends Binder {
    private final BluetoothLeService mService;

    public LocalBinder(BluetoothLeService service) {
        mService = service;
    }

    public BluetoothLeService getService() {
        return mService;
    }
}
