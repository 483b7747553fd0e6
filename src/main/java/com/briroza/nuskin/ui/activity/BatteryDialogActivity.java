/*
 * Shows a battery warning dialog for the level carried by the launching intent, and closes the
 * activity once that dialog is dismissed or when no usable level arrives.
 */
package com.briroza.nuskin.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.widget.dialog.BatteryWarnDialog;

public class BatteryDialogActivity extends NuskinActivity {
    private static final String TAG = "PushDialogActivity";

    private int mCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCount = 0;
        showDialog(getIntent());
    }

    private void showDialog(Intent intent) {
        int battery = intent.getIntExtra("battery", -1);
        // A missing extra defaults to -1, so an absent level or a zero level both end the activity
        // without showing anything.
        if (battery <= 0) {
            Log.i(TAG, "showDialog: bundle is null");
            finish();
        } else {
            BatteryWarnDialog messageDialog = new BatteryWarnDialog(this);
            messageDialog.setCanceledOnTouchOutside(true);
            messageDialog.setBattery(battery);
            // Finishing on dismiss keeps this otherwise empty activity from staying open after the
            // user closes the dialog, including by touching outside it.
            messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            messageDialog.show();
        }
    }
}
