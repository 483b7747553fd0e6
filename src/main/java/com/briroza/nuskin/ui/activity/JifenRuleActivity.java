/*
 * Fetches the points rule text from the server and shows it as HTML in a WebView. A loading
 * indicator is shown while the views are set up, and it is dismissed when the request fails, when
 * it succeeds, or when a page finishes loading. onCreate starts the request, the HTTP callback
 * hands the response's content field to the WebView, and the WebView's client keeps followed links
 * inside the same view.
 */
package com.briroza.nuskin.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.StatusView;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.JifenRule;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

public class JifenRuleActivity extends NuskinActivity{

    private TopBar mTopBar;
    private WebView mWebView;
    private StatusView mStatusView;

    /**
     * Returning true after loading the URL itself keeps followed links inside this WebView instead
     * of passing them to another app.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            mStatusView.dismiss();
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mStatusView.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_only_webview);
        // mTopBar is only assigned in initViews, so this line relies on initViews having run
        // during setContentView.
        mTopBar.setText(R.string.jifen_rule_explanation);
        getRule();
    }

    @Override
    protected void initViews() {
        super.initViews();
        mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);
        mWebView = (WebView) findViewById(R.id.web);
        mWebView.setWebViewClient(mWebViewClient);
        mStatusView = (StatusView) findViewById(R.id.status_view);
        // The loading state starts here and stays until one of the dismiss calls in the WebView
        // client or the HTTP callback.
        mStatusView.showLoading();
    }

    private void getRule(){
        NuskinHttp.get(this, Url.getJiFenRule(), new HttpCallBack(this) {

            @Override
            public boolean onError(String error, int op, Exception e) {
                mStatusView.dismiss();
                return super.onError(error, op, e);
            }

            @Override
            public void onSuccess(String result) {
                mStatusView.dismiss();
                // fastjson parses the response into JifenRule, whose content field holds the
                // markup that is loaded as UTF-8 text/html.
                JifenRule rule = JSON.parseObject(result, JifenRule.class);
                mWebView.loadDataWithBaseURL("null", rule.content, "text/html", "utf-8", null);
            }
        });
    }

}
