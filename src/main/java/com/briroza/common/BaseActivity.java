package com.briroza.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.bright.common.R;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.dialog.BaseDialog;

/**
 * Base of every screen: default preferences, the init hooks run by setContentView, message
 * dialogs, toasts and the top bar callbacks.
 */
public class BaseActivity extends FragmentActivity implements TopBar.OnTopBarListener {

    protected Context mContext;
    protected SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * After the layout is set, initNecessaryData runs first and then initViews, so views can
     * use the data it prepared.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        initNecessaryData();
        initViews();
    }

    /**
     * Reads extras or managers into fields; runs inside setContentView before initViews.
     */
    protected void initNecessaryData() {
    }

    /**
     * Finds and sets up the views; runs inside setContentView.
     */
    protected void initViews() {
    }

    public void saveString(String key, String value) {
        mSharedPreferences.edit().putString(key, value).apply();
    }

    public void saveBoolean(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }

    public void saveInt(String key, int value) {
        mSharedPreferences.edit().putInt(key, value).apply();
    }

    public void dialog(@StringRes int msgId) {
        dialog(null, getString(msgId), false);
    }

    public void dialog(String msg) {
        dialog(null, msg, false);
    }

    public void dialog(@StringRes int msgId, boolean finish) {
        dialog(null, getString(msgId), finish);
    }

    public void dialog(String msg, boolean finish) {
        dialog(null, msg, finish);
    }

    public void dialog(@StringRes int titleId, @StringRes int msgId) {
        dialog(getString(titleId), getString(msgId), false);
    }

    public void dialog(String title, String msg) {
        dialog(title, msg, false);
    }

    /**
     * With finish true the screen closes once the dialog goes away, by its button or otherwise.
     */
    private void dialog(String title, String msg, boolean finish) {
        BaseDialog.Builder builder = new BaseDialog.Builder(this).setMessage(msg)
                .setPositiveButton(R.string.yes, null);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        BaseDialog dialog = builder.create();
        if (finish) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
        dialog.show();
    }

    public void toast(@StringRes int msgId) {
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }

    public void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLeftClick(View view) {
        finish();
    }

    @Override
    public void onRightClick(View view) {
    }

    @Override
    public void onTitleClick(View view) {
    }
}
