/*
 * Asks the user to confirm receiving a gift and, on confirmation, posts the gift's record id to
 * the receive-gift endpoint. setGift must be called before the yes button is pressed, because
 * submit reads mGift.id. A loading dialog covers the request. On success a preference flag is set
 * and this dialog closes. On error only the loading dialog closes and the base callback handles
 * the rest.
 */
package com.briroza.nuskin.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.briroza.common.BaseActivity;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.Gift;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

/**
 * 确认领取礼品
 */
public class EnsureReceiveDialog extends Dialog implements View.OnClickListener {

    private BaseActivity mActivity;
    private LoadingDialog mLoadingDialog;
    private SharedPreferences mSharedPreferences;

    private Gift mGift;

    public EnsureReceiveDialog(Context context) {
        super(context, R.style.Dialog_Transparent);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The context must be a BaseActivity; any other Context throws ClassCastException here, at
        // construction.
        mActivity = (BaseActivity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ensure_receive_gif);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.yes).setOnClickListener(this);
    }

    public void setGift(Gift gift) {
        this.mGift = gift;
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // After the window is shown, its width is set to four fifths of the screen width. For
        // example, 1080 px gives 1080*4/5 = 864 px. Multiplying before dividing keeps integer
        // precision.
        params.width = (getScreenSize()[0] * 4) / 5;
        window.setAttributes(params);
    }

    public int[] getScreenSize() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.yes:
                submit();
                break;
            default:
                break;
        }
    }

    /**
     * 提交数据
     */
    private void submit() {
        mLoadingDialog = LoadingDialog.show(mActivity);
        JSONObject param = new JSONObject();
        param.put("recordId", mGift.id);
        NuskinHttp.post(mActivity, Url.receiveGift(), param.toJSONString(), new HttpCallBack(mActivity) {

            @Override
            public boolean onError(String message, int errorCode, Exception ex) {
                LoadingDialog.dismiss(mLoadingDialog);
                // Returns the base handler's result, so its default error handling still runs
                // after the loading dialog is closed.
                return super.onError(message, errorCode, ex);
            }

            @Override
            public void onSuccess(String response) {
                // Stores true under this key before closing. commit() writes synchronously, so the
                // flag is persisted before the dialog goes away.
                mSharedPreferences.edit().putBoolean("key_refresh_point_exchanged_history", true).commit();
                LoadingDialog.dismiss(mLoadingDialog);
                EnsureReceiveDialog.this.dismiss();
            }
        });
    }

    private void dialog(int textId) {
        BaseDialog.Builder builder = new BaseDialog.Builder(mActivity);
        builder.setMessage(textId)
                .setPositiveButton(R.string.yes, null)
                .create()
                .show();
    }

}
