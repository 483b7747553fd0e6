/*
 * Lets the user pick a quantity and a pickup store for a gift, then posts the exchange to the
 * server. The quantity lives only as text in mCount. It starts at 1 and the minus and plus buttons
 * keep it between 1 and the gift's maxApply. The store is chosen in SelectStoreActivity, started
 * from the hosting activity, which must route the result back through onActivityResult here.
 * submit sends nothing until a store id is set, then shows a loading dialog around the request.
 */
package com.briroza.nuskin.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.briroza.common.BaseActivity;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.Gift;
import com.briroza.nuskin.ui.activity.PointsExchangeActivity;
import com.briroza.nuskin.ui.activity.SelectStoreActivity;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

/**
 * 兑换积分地址选择
 *
 * @Class Name ExchangePointDialog
 */
public class ExchangePointDialog extends Dialog implements View.OnClickListener {

    private BaseActivity mActivity;
    private LoadingDialog mLoadingDialog;

    private TextView mStore;
    private TextView mCount;
    private Gift mGift;

    private String mStoreId;
    private String mStoreAreaId;
    private String mStoreAreaName;

    private final int DEFAULT_MAX_COUNT = 10;

    public ExchangePointDialog(Context context) {
        super(context, R.style.Dialog_Transparent);
        // Requires a BaseActivity, or the cast fails at construction. This activity is also what
        // starts the store picker.
        mActivity = (BaseActivity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_exchange_point);
        mStore = (TextView) findViewById(R.id.store);
        mStore.setOnClickListener(this);
        mCount = (TextView) findViewById(R.id.count);
        mCount.setText("1");
        findViewById(R.id.reduce).setOnClickListener(this);
        findViewById(R.id.plus).setOnClickListener(this);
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
        // Window width is four fifths of the screen width; for example, 720 px gives 576 px.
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
            case R.id.reduce:
                // Reads the current count back from the view. A result below 1 is held at 1, so
                // pressing minus at 1 leaves 1.
                int reduce = Integer.valueOf(mCount.getText().toString()) - 1;
                if (reduce < 1) {
                    reduce = 1;
                }
                mCount.setText(String.valueOf(reduce));
                break;
            case R.id.plus:
                int plus = Integer.valueOf(mCount.getText().toString()) + 1;
                // Going past maxApply keeps the maximum and tells the user. For example, with
                // maxApply 3 and count 3, plus stays at 3 and shows the notice. setGift must be
                // called before this.
                if (plus > mGift.maxApply) {
                    plus = mGift.maxApply;
                    dialog(R.string.exchanged_max_gift);
                }
                mCount.setText(String.valueOf(plus));
                break;
            case R.id.cancel:
                dismiss();
                break;
            case R.id.store:
                Intent intent = new Intent(mActivity, SelectStoreActivity.class);
                // Passes the current selection so the picker can start from it. All three values
                // are null before the first pick.
                intent.putExtra("storeId", mStoreId);
                intent.putExtra("areaId", mStoreAreaId);
                intent.putExtra("area_name", mStoreAreaName);
                intent.putExtra("goodsId", mGift.id);
                mActivity.startActivityForResult(intent, PointsExchangeActivity.REQUEST_SELECT_STORE);
                break;
            case R.id.yes:
                submit();
                break;
            default:
                break;
        }
    }

    /**
     * 店铺选择回调
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Keeps the picked store's id, area id and area name for the next picker launch, and shows
        // the store name. requestCode and resultCode are not read here, so the hosting activity
        // decides which results to forward.
        mStoreId = data.getStringExtra("storeId");
        mStoreAreaId = data.getStringExtra("areaId");
        mStoreAreaName = data.getStringExtra("area_name");
        mStore.setText(data.getStringExtra("store_name"));
    }

    /**
     * 提交数据
     */
    private void submit() {
        // TextUtils.isEmpty treats null and "" alike, so nothing is sent until a store has been
        // picked.
        if (TextUtils.isEmpty(mStoreId)) {
            dialog(R.string.please_select_store);
            return;
        }

        mLoadingDialog = LoadingDialog.show(mActivity);
        JSONObject param = new JSONObject();
        param.put("goodsId", mGift.id);
        // The count is sent as the TextView's text, exactly as shown on screen.
        param.put("num", mCount.getText());
        param.put("storeId", mStoreId);
        NuskinHttp.post(mActivity, Url.exchangeGift(), param.toJSONString(), new HttpCallBack(mActivity) {

            @Override
            public boolean onError(String message, int errorCode, Exception ex) {
                LoadingDialog.dismiss(mLoadingDialog);
                return super.onError(message, errorCode, ex);
            }

            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(mLoadingDialog);
                // The success message is a separate dialog on the activity, so it stays up after
                // this one is dismissed.
                ExchangePointDialog.this.dialog(R.string.exchanged_gift_success);
                ExchangePointDialog.this.dismiss();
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
