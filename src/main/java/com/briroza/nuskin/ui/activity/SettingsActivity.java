/*
 * Lists account and app settings, each row opening its own screen, plus a log-out row that asks
 * for confirmation first. onClick dispatches on the row id; only the password row passes an extra,
 * and only log out does more than open a screen, running logout once the user answers yes.
 */
package com.briroza.nuskin.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.NotificationManager;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.util.http.NuskinHttp;
import com.briroza.nuskin.util.jpush.JPushUtils;

/**
 * Settings opened from the Mine tab: language, meal reminders, password, phone number, help,
 * about and log out.
 */
public class SettingsActivity extends NuskinActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setText(R.string.settings);
        topBar.setOnTopBarListener(this);
        findViewById(R.id.settings_language).setOnClickListener(this);
        findViewById(R.id.settings_notification).setOnClickListener(this);
        findViewById(R.id.settings_modify_password).setOnClickListener(this);
        findViewById(R.id.settings_modify_phone).setOnClickListener(this);
        findViewById(R.id.settings_help).setOnClickListener(this);
        findViewById(R.id.settings_about).setOnClickListener(this);
        // Every row, log out included, reports to the single onClick below.
        findViewById(R.id.settings_logout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_language:
                startActivity(new Intent(this, LanguageSettings.class));
                break;
            case R.id.settings_notification:
                startActivity(new Intent(this, NotificationSettings.class));
                break;
            case R.id.settings_modify_password:
                Intent intent = new Intent(this, ForgetOrModifyPasswordActivity.class);
                // The same screen serves forgetting and changing a password; TYPE_MODIFY_PASSWORD
                // selects the change mode.
                intent.putExtra("activity_type", ForgetOrModifyPasswordActivity.TYPE_MODIFY_PASSWORD);
                startActivity(intent);
                break;
            case R.id.settings_modify_phone:
                startActivity(new Intent(this, ModifyPhoneActivity.class));
                break;
            case R.id.settings_help:
                startActivity(new Intent(this, HelpCatesActivity.class));
                break;
            case R.id.settings_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.settings_logout:
                // Log out waits for the positive button; the cancel button is given no listener,
                // so it starts no action of its own.
                new BaseDialog.Builder(this).setMessage(R.string.settings_logout_ensure)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                            }
                        }).create().show();
                break;
            default:
                break;
        }
    }

    /**
     * Tells the server to forget the token, drops it (so LoginActivity does not log in again by
     * itself), stops the meal reminders and the push alias, and starts over at LoginActivity,
     * which clears the rest of the user's state when it resumes.
     */
    private void logout() {
        // Posted with an empty body and no callback, so the steps below run at once without
        // waiting for the server, whatever its answer.
        NuskinHttp.post(Url.logout(), "", null);
        getNuskinApplication().removeUser();
        NotificationManager.getInstance(this).stopFoodReminder();
        JPushUtils.getInstance(this).remvoeAliasDelay();
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the task, so back from LoginActivity cannot return to
        // settings or any other screen of the logged-out user.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
