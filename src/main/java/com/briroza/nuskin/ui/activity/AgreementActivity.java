/*
 * Shows an agreement as HTML in a WebView. The agreement JSON can arrive as an intent extra under
 * KEY_AGREEMENT. When that extra is missing or empty, it is fetched from the server instead. Both
 * paths end in load, which parses the JSON and renders its agreementDetails field, while a
 * StatusView shows loading until then, or an error if the request fails.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.StatusView;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.Agreement;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

/**
 * AgreementActivity.java - Agreement
 */
public class AgreementActivity extends NuskinActivity {

    private static final String TAG = "AgreementActivity";

    /**
     * Intent extra key whose non-empty value is the agreement JSON string, letting a caller skip
     * the network request.
     */
    public static final String KEY_AGREEMENT = "key_agreement";

    private TopBar mTopBar;

    private WebView mContent;

    private StatusView mStatusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agreement);

        Intent intent = getIntent();
        String agreement = intent.getStringExtra(KEY_AGREEMENT);

        // Reading mStatusView here requires initViews to have run by this point; the loading state
        // lasts until load renders content or the request fails.
        mStatusView.showLoading();

        if (TextUtils.isEmpty(agreement)) {
            getAgreement();
        } else {
            load(agreement);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);

        mContent = (WebView) findViewById(R.id.content);
        mStatusView = (StatusView) findViewById(R.id.status);
    }

    private void getAgreement() {
        NuskinHttp.get(this, Url.getAgreementUrl(), new HttpCallBack(this) {
            @Override
            public boolean onError(String errorMsg, int errorCode, Exception e) {
                mStatusView.showError();
                // Shows the error state first, then defers to the base callback's default handling
                // and returns its result.
                return super.onError(errorMsg, errorCode, e);
            }

            @Override
            public void onSuccess(String t) {
                load(t);
            }
        });
    }

    private void load(String agreementString) {
        if (TextUtils.isEmpty(agreementString)) {
            Log.i(TAG, "load: agreementString is null");
            // Returning here leaves the loading indicator showing, because dismiss is only reached
            // after content is rendered.
            return;
        }

        Agreement agreement = JSON.parseObject(agreementString, Agreement.class);
        // The HTML comes from the parsed agreementDetails field, not from the raw response.
        mContent.loadDataWithBaseURL("null", agreement.agreementDetails, "text/html", "utf-8", null);
        mStatusView.dismiss();
    }
}
