/*
 * Shows the user's coupon page in a WebView. The page URL is cached in shared preferences under
 * key_coupon. When a non-empty value is stored, it is loaded directly; otherwise it is fetched
 * from the server, saved and then loaded. A StatusView shows loading from initViews until a page
 * finishes loading or the request fails, and links followed inside the page open in the same
 * WebView.
 */
package com.briroza.nuskin.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briroza.common.widget.StatusView;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

/**
 * Coupon Activity
 */
public class CouponActivity extends NuskinActivity {

    private static final String TAG = "CouponActivity";

    private TopBar mTopBar;

    private WebView mWebView;

    private StatusView mStatusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_only_webview);
        // mTopBar is read right after setContentView, which requires initViews to have run by this
        // point.
        mTopBar.setText(R.string.mine_coupon);

        getInfo();
    }

    @Override
    protected void initViews() {
        super.initViews();

        mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);

        mWebView = (WebView) findViewById(R.id.web);
        mWebView.setWebViewClient(mWebViewClient);

        mStatusView = (StatusView) findViewById(R.id.status_view);
        mStatusView.showLoading();
    }

    private void getInfo() {
        // Once a URL has been saved, later openings load it without any request, for as long as
        // the stored value stays non-empty.
        String coupon = mSharedPreferences.getString("key_coupon", null);

        if (!(TextUtils.isEmpty(coupon))) {
            Log.i(TAG, "getInfo: coupon = " + coupon);
            mWebView.loadUrl(coupon);
            return;
        }

        NuskinHttp.get(this, Url.getCoupon(), new HttpCallBack(this) {
            @Override
            public boolean onError(String errorMsg, int errorCode, Exception e) {
                // On failure the loading indicator is only dismissed; no error state is shown.
                mStatusView.dismiss();
                return super.onError(errorMsg, errorCode, e);
            }

            @Override
            public void onSuccess(String t) {
                Log.i(TAG, "onSuccess: response = " + t);
                // The whole response body is stored and then used directly as the page URL.
                saveString("key_coupon", t);
                mWebView.loadUrl(t);
            }
        });
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the loading indicator when a page ends loading; pages reached by following
            // links call this again.
            mStatusView.dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            // Returning true marks the navigation as handled here, after loading the URL in this
            // same WebView instead of passing it elsewhere.
            return true;
        }
    };
}
