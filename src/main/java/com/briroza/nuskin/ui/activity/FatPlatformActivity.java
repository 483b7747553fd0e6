/*
 * Opens a per-area web page in a WebView. It fetches the list of areas, picks the one whose id
 * matches the area id held by AreaManager, and loads that area's reduce_fat_url. The loading
 * indicator started in initViews is dismissed when the request fails, when its response is
 * handled, or when a page finishes loading. Links clicked inside the page are loaded into the same
 * WebView.
 */
package com.briroza.nuskin.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.StatusView;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.AreaManager;
import com.briroza.nuskin.model.Area;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.util.WebViewUtils;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.List;

public class FatPlatformActivity extends NuskinActivity {
    private static final String TAG = "FatPlatformActivity";
    private TopBar mTopBar;
    private WebView mWebView;
    private StatusView mStatusView;

    private int mCurrentId;
    /**
     * Loading every link here and returning true keeps navigation inside this WebView rather than
     * handing it to another app.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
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
        setContentView(R.layout.activity_mine_shopping);
        // The response callback reads mCurrentId, so that field must be set before the callback
        // runs. Here it is assigned right after the request is issued.
        getDetail();
        mCurrentId = AreaManager.getInstance(this).getAreaId();
        String title = getString(R.string.fat_platform);
        mTopBar.setText(title);
        String tip = getString(R.string.please_wait_connecting_shop, title);
        toast(tip);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);
        mWebView = (WebView) findViewById(R.id.web);
        mWebView.setWebViewClient(mWebViewClient);
        WebViewUtils.init(this, mWebView);
        mStatusView = (StatusView) findViewById(R.id.status_view);
        mStatusView.showLoading();
    }

    private void getDetail() {
        NuskinHttp.get(this, Url.getSelectAreas(), new HttpCallBack(this) {
            @Override
            public boolean onError(String errorMessage, int type, Exception e) {
                mStatusView.dismiss();
                return true;
            }

            @Override
            public void onSuccess(String response) {
                List<Area> areas = JSON.parseArray(response, Area.class);
                Area select = null;
                for (Area area : areas) {
                    // Area ids are strings, so the numeric current id is converted before
                    // comparing. For example, id 3 matches an area whose id is "3". The first
                    // match wins.
                    if (TextUtils.equals(String.valueOf(mCurrentId), area.id)) {
                        select = area;
                        break;
                    }
                }
                mStatusView.dismiss();
                // With no matching area or an empty URL, nothing is loaded and only a log line is
                // written, which leaves the page blank.
                if (select != null && !TextUtils.isEmpty(select.reduce_fat_url)) {
                    mWebView.loadUrl(select.reduce_fat_url);
                } else {
                    Log.i(TAG, "onSuccess: no selected area");
                }
            }
        });
    }
}
