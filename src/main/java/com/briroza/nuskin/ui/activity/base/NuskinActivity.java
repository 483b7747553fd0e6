/*
 * Base activity that, on each resume, shows an update dialog when the init service reports an
 * update and the subclass allows it. The dialog is built from a version record stored as JSON in
 * shared preferences. On pause it dismisses that dialog and asks the language manager to check the
 * language. On destroy it cancels HTTP requests tagged with this activity and clears the handler
 * queue. Subclasses adjust the status bar through resetStatusBar, which runs right after
 * super.onCreate, and can opt out of the dialog by overriding needShowUpdateVersionDialog.
 */
package com.briroza.nuskin.ui.activity.base;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.briroza.common.BaseActivity;
import com.briroza.common.utils.http.okhttp.OkHttpUtils;
import com.briroza.nuskin.R;
import com.briroza.nuskin.manager.LanguageManager;
import com.briroza.nuskin.model.Version;
import com.briroza.nuskin.ui.NuskinApplication;
import com.briroza.nuskin.ui.service.InitService;
import com.briroza.nuskin.ui.widget.dialog.UpdateVersionDialog;

public class NuskinActivity extends BaseActivity {

    private static final String TAG = "NuskinActivity";

    /**
     * Optional handler for subclasses; if one is set, onDestroy drops its pending callbacks and
     * messages so none run after the activity is destroyed, then nulls the field.
     */
    protected Handler mHandler;
    /**
     * Set only by showUpdateVersionDialog and nulled on pause while it is showing, so a later
     * resume builds a fresh dialog.
     */
    private UpdateVersionDialog mVersionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetStatusBar();
    }

    /**
     * 子类可重写以调整状态栏
     */
    protected void resetStatusBar() {
    }

    protected NuskinApplication getNuskinApplication() {
        return (NuskinApplication) getApplication();
    }

    protected String getAppName() {
        return getString(R.string.app_name_release);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (InitService.isVersionUpdate() && needShowUpdateVersionDialog()) {
            showUpdateVersionDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        dissmissVersionDialog();
        LanguageManager.getInstance().checkLanguage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests started with this activity as their tag are cancelled together here.
        OkHttpUtils.getInstance().cancelTag(this);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * 是否需要显示更新版本的Dialog
     */
    protected boolean needShowUpdateVersionDialog() {
        // Override to return false to keep the update dialog off that screen.
        return true;
    }

    private void showUpdateVersionDialog() {
        // The stored value is the JSON form of a Version; a missing or empty entry means no dialog
        // is shown.
        String versionString = mSharedPreferences.getString("key_detail", "");
        if (TextUtils.isEmpty(versionString)) {
            Log.i(TAG, "showUpdateVersionDialog, versionString is null");
            return;
        }
        Version detail = JSON.parseObject(versionString, Version.class);

        mVersionDialog = new UpdateVersionDialog(NuskinActivity.this);
        mVersionDialog.init(detail.newestVersion, detail.androidDownload, detail.force);
        mVersionDialog.show();
    }

    private void dissmissVersionDialog() {
        if (mVersionDialog != null && mVersionDialog.isShowing()) {
            mVersionDialog.dismiss();
            mVersionDialog = null;
        }
    }
}
