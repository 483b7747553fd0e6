/*
 * Lets the user pick one or more report reasons for a record and posts them to the server.
 * onCreate fills a grid adapter with reasons built from a string array and numbered from one. The
 * yes button reads the selected ids back from the adapter, closes this dialog, shows a loading
 * indicator and sends the record id with the ids as JSON. Success and failure both hide the
 * indicator, and success also shows a confirmation dialog on the hosting activity.
 */
package com.briroza.nuskin.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.StringRes;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.BaseActivity;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.Report;
import com.briroza.nuskin.ui.adapter.ReportAdapter;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.ArrayList;
import java.util.List;

public class ReportDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "ReportDialog";

    private ReportAdapter mAdapter;

    private String mDailyRecordId;

    private SharedPreferences mSharedPreferences;

    /**
     * The context passed to the constructor must be a BaseActivity, since it is cast to one. It is
     * then used for the loading indicator, the request and the message dialogs.
     */
    private BaseActivity mActivity;

    private LoadingDialog mLoadingDialog;

    public ReportDialog(Context context, String dailyRecordId) {
        super(context, R.style.Dialog_Transparent);

        mActivity = (BaseActivity) context;

        mDailyRecordId = dailyRecordId;

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_report);

        mAdapter = new ReportAdapter(getContext());

        GridView gridView = (GridView) findViewById(R.id.list);
        gridView.setAdapter(mAdapter);

        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.yes).setOnClickListener(this);

        getReportCate();
    }

    @Override
    public void show() {
        super.show();

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The width is four fifths of the screen width, for example 720 * 4 / 5 = 576 pixels. It
        // is set after super.show(), once the window exists.
        params.width = getScreenSize()[0] * 4 / 5;
        window.setAttributes(params);
    }

    public int[] getScreenSize() {
        Resources resources = getContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel: {
                dismiss();
            }
            break;
            case R.id.yes: {
                report();
            }
            break;
        }
    }

    private void getReportCate() {
        List<Report> reports = new ArrayList<>();

        Resources resources = getContext().getResources();
        String[] reportCates = resources.getStringArray(R.array.report);
        // Ids are one-based positions turned into strings, so an array of three reasons gives ids
        // "1", "2" and "3". Reordering the array changes which id each reason sends.
        for (int i = 0; i < reportCates.length; i++) {
            Report r = new Report();
            r.remarks = reportCates[i];
            r.id = (i + 1) + "";
            reports.add(r);
        }
        mAdapter.setData(reports);
    }

    private void report() {
        List<String> ids = mAdapter.getIds();
        // With nothing selected, the dialog stays open and a prompt asks the user to choose a
        // reason.
        if (null == ids || ids.size() == 0) {
            dialog(R.string.please_select_report_cate);

            return;
        }

        // This dialog is dismissed before the request is sent, so the loading indicator and the
        // result messages go through mActivity rather than through this dialog.
        dismiss();

        ParamMaker maker = new ParamMaker();
        maker.journalId = mDailyRecordId;
        maker.reportTypeIds = ids;

        mLoadingDialog = LoadingDialog.show(mActivity);

        // The request body is the fastjson serialisation of ParamMaker, carrying the record id and
        // the selected reason ids.
        NuskinHttp.post(mActivity,
                Url.report(),
                JSON.toJSONString(maker),
                new HttpCallBack(mActivity) {
                    @Override
                    public void onSuccess(String result) {
                        LoadingDialog.dismiss(mLoadingDialog);

                        dialog(R.string.report_success);
                    }

                    @Override
                    public boolean onError(String msg, int errorCode, Exception e) {
                        LoadingDialog.dismiss(mLoadingDialog);

                        // Error handling beyond hiding the loading indicator is left to the base
                        // callback, and its return value is passed through unchanged.
                        return super.onError(msg, errorCode, e);
                    }
                });
    }

    /**
     * Shape of the request body; its field names become the JSON keys.
     */
    private class ParamMaker {
        public String journalId; // 日记ID
        public List<String> reportTypeIds; // 举报标签ID ID标签的集合
    }

    /**
     * Shows a message with a single yes button that only closes it. It is built on the activity so
     * it can still appear after this dialog is gone.
     */
    private void dialog(@StringRes int msgId) {
        BaseDialog.Builder builder = new BaseDialog.Builder(mActivity);
        builder.setMessage(msgId);
        builder.setPositiveButton(R.string.yes, null);
        builder.create().show();
    }
}
