/*
 * Shows a push-message dialog on top of this activity for each incoming intent, and closes the
 * activity once every dialog it opened has been dismissed. Both onCreate and onNewIntent pass
 * their intent to showDialog, which reads the message under "info" and an int under "id". mCount
 * goes up for each dialog shown and down in onDismiss.
 */
package com.briroza.nuskin.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.briroza.nuskin.model.PushMessage;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.widget.dialog.PushDialog;

public class PushDialogActivity extends NuskinActivity implements DialogInterface.OnDismissListener {

    private final static String TAG = "PushDialogActivity";

    /**
     * Number of dialogs currently open; reaching zero in onDismiss finishes the activity.
     */
    private int mCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCount = 0;
        showDialog(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showDialog(intent);
    }

    private void showDialog(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Log.i(TAG, "showDialog: bundle is null");
            // Returns before mCount is incremented, so an intent without extras opens no dialog
            // and does not change the count.
            return;
        }
        PushMessage messageEntity = (PushMessage) bundle.get("info");
        int status = bundle.getInt("id");
        PushDialog dialog = new PushDialog(PushDialogActivity.this, messageEntity, status);
        dialog.setOnDismissListener(this);
        dialog.show();
        mCount++;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mCount--;
        if (mCount == 0) {
            finish();
        }
    }

    /**
     * Empty, so back does nothing; the activity closes only when the last dialog is dismissed.
     */
    @Override
    public void onBackPressed() {
    }
}
