// Stand-in for JPush's cn.jpush.android.service.JPushMessageReceiver, the base of the app's
// receiver for the service's new-style callbacks. The stand-in service sends none of those, so
// anything delivered to it is only logged.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("JPushMessageReceiver", "received " + intent.getAction());
    }
}
