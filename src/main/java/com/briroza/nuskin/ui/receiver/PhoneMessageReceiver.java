/*
 * Reacts to two broadcasts. A phone-state change to ringing makes the current wristband beep. A
 * battery-read broadcast with a positive level starts BatteryDialogActivity with that level.
 * showBatteryAlert builds a comparable dialog directly, but onReceive does not call it.
 */
package com.briroza.nuskin.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.briroza.nuskin.manager.WristbandManager;
import com.briroza.nuskin.ui.activity.BatteryDialogActivity;
import com.briroza.nuskin.ui.widget.dialog.BatteryWarnDialog;
import com.yc.peddemo.utils.GlobalVariable;

public class PhoneMessageReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals("android.intent.action.PHONE_STATE")) {
            TelephonyManager phoneManager = (TelephonyManager) context.getSystemService(Context
                    .TELEPHONY_SERVICE);
            if(phoneManager != null && phoneManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                beep();
            }
        } else if(action.equals(GlobalVariable.READ_BATTERY_ACTION)) {
            // A missing extra defaults to -1, so it is dropped here, just as BatteryDialogActivity
            // drops any level of zero or below.
            int battery = intent.getIntExtra("get_ble_battery", -1);
            if(battery > 0) {
                Intent dialogIntent = new Intent(context, BatteryDialogActivity.class);
                dialogIntent.putExtra("battery", battery);
                // A receiver's context is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dialogIntent);
            }
        }
    }

    private void beep() {
        WristbandManager wm = WristbandManager.getCurrentWristbandManager();
        // Nothing happens when no wristband manager is current. The value 9 is passed to beep
        // unchanged.
        if(wm != null) wm.beep(9);
    }

    private void showBatteryAlert(int battery, Context context) {
        BatteryWarnDialog messageDialog = new BatteryWarnDialog(context);
        messageDialog.setCanceledOnTouchOutside(true);
        messageDialog.setBattery(battery);
        messageDialog.show();
    }
}
