package com.briroza.nuskin.ui.fragment.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.preference.PreferenceManager;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.View;

import com.briroza.common.utils.http.okhttp.OkHttpUtils;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.ui.NuskinApplication;

/**
 * Base fragment, the counterpart of NuskinActivity: default preferences, the small dialog and
 * save helpers and the TopBar callbacks. On destroy it cancels HTTP requests tagged with it.
 */
public class NuskinFragment extends Fragment implements TopBar.OnTopBarListener {

    private static final String TAG = "NuskinFragment";

    protected SharedPreferences mSharedPreferences;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OkHttpUtils.getInstance().cancelTag(this);
    }

    protected NuskinApplication getNuskinApplication() {
        if (getActivity() == null) {
            return null;
        }
        return (NuskinApplication) getActivity().getApplication();
    }

    protected String getAppName() {
        return getString(R.string.app_name_release);
    }

    protected void dialog(@StringRes int msgId) {
        new BaseDialog.Builder(getActivity()).setMessage(msgId).setPositiveButton(R.string.yes, null).create().show();
    }

    /**
     * MainActivity asks some fragments for data before they are attached; what such a reply
     * would save before the attach is dropped.
     */
    protected void saveBoolean(String key, boolean value) {
        if (mSharedPreferences == null) {
            Log.i(TAG, "saveBoolean: not attached, " + key + " not saved");
            return;
        }
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }

    protected void saveString(String key, String value) {
        if (mSharedPreferences == null) {
            Log.i(TAG, "saveString: not attached, " + key + " not saved");
            return;
        }
        mSharedPreferences.edit().putString(key, value).apply();
    }

    /** Fragments are not closed by the TopBar's left button; subclasses give it a meaning. */
    @Override
    public void onLeftClick(View view) {
    }

    @Override
    public void onRightClick(View view) {
    }

    @Override
    public void onTitleClick(View view) {
    }
}
