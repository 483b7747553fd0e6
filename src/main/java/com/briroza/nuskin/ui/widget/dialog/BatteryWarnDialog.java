/*
 * Shows a low-battery message built from the level passed to setBattery, with one button that
 * closes the dialog.
 */
package com.briroza.nuskin.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.briroza.nuskin.R;

/**
 * Warns that the wristband battery is low and shows its level in percent.
 */
public class BatteryWarnDialog extends Dialog {

    /**
     * Level kept until the message view exists; 0 if setBattery was never called.
     */
    private int mBattery;
    private TextView mMessage;

    public BatteryWarnDialog(Context context) {
        super(context, R.style.Dialog_Transparent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_battery_warn);
        mMessage = (TextView) findViewById(R.id.battery_warn_message);
        findViewById(R.id.battery_warn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        updateMessage();
    }

    public void setBattery(int battery) {
        mBattery = battery;
        // Before onCreate the view is null and only the level is stored; onCreate then builds the
        // message from it, so setBattery works before or after show.
        if (mMessage != null) {
            updateMessage();
        }
    }

    private void updateMessage() {
        mMessage.setText(getContext().getString(R.string.ui_battery_warn_message, mBattery));
    }

    @Override
    public void show() {
        super.show();
        // Like the app's other transparent dialogs, it takes four fifths of the screen width.
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // For example, a 1080 px wide screen gives 864 px.
        params.width = dm.widthPixels * 4 / 5;
        getWindow().setAttributes(params);
    }
}
