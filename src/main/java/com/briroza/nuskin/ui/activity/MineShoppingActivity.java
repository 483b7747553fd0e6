/*
 * Opens the shop page for the user's current area inside a WebView. onCreate reads the area id
 * from AreaManager, sets the title and shows a connecting toast. initViews binds the views and
 * calls getDetail, which downloads the area list, picks the entry whose id matches the current
 * area and loads either its English or its default URL. The top-bar back button and the hardware
 * back key walk the WebView history by the same rule, and they close the screen once no history is
 * left. The StatusView is dismissed when a page finishes, when the request fails, or when the
 * reply arrives.
 */
package com.briroza.nuskin.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.StatusView;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.AreaManager;
import com.briroza.nuskin.manager.LanguageManager;
import com.briroza.nuskin.model.Area;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.util.WebViewUtils;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.List;

public class MineShoppingActivity extends NuskinActivity {
    private static final String TAG = "MineShoppingActivity";
    private StatusView mStatusView;
    private WebView mWebView;
    private TopBar mTopBar;
    /**
     * Area id read once in onCreate; getDetail compares its string form with Area.id.
     */
    private int mCurrentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_shopping);
        mCurrentId = AreaManager.getInstance(this).getAreaId();
        String title = "";
        // Ids 1 to 4 all end up with the same cart title; any other id leaves the title empty, so
        // the toast is formatted with "".
        switch (mCurrentId) {
            case 1:
            case 2:
                title = getString(R.string.mine_shopping_cart);
                break;

            case 3:
                title = getString(R.string.mine_shopping_cart);
                break;

            case 4:
                title = getString(R.string.mine_shopping_cart);
                break;
        }
        // mTopBar must already be bound by initViews before this point, or this call throws a
        // NullPointerException.
        mTopBar.setText(title);
        toast(getString(R.string.please_wait_connecting_shop, title));
    }

    @Override
    protected void initViews() {
        super.initViews();
        mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);
        mWebView = (WebView) findViewById(R.id.web);
        // The client keeps link navigation inside this WebView and closes the status view when a
        // page finishes.
        mWebView.setWebViewClient(mWebViewClient);
        WebViewUtils.init(this, mWebView);
        mStatusView = (StatusView) findViewById(R.id.status_view);
        // The request starts only after every view is bound, because both callbacks use
        // mStatusView and mWebView.
        getDetail();
    }

    @Override
    public void onLeftClick(View view) {
        // If the entry one step back has the same URL as the current page, it is skipped. That way
        // one press visibly changes the page. goBack is asynchronous, so that entry is read from
        // the history list, not from getUrl after a goBack.
        if (mWebView.canGoBack()) {
            String url = mWebView.getUrl();
            WebBackForwardList history = mWebView.copyBackForwardList();
            int index = history.getCurrentIndex();
            // Example: history [A, B, B] at index 2 with current URL B; item 1 is also B, so the
            // step is -2 and lands on A. At index 1 the step stays -1, since -2 would fall below
            // the first entry.
            mWebView.goBackOrForward(index > 1 && url.equals(history.getItemAtIndex(index - 1).getUrl()) ? -2 : -1);
        } else {
            finish();
        }
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each URL is loaded in this same WebView, and returning true tells the WebView that
            // the app has handled it, so no external browser opens.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mStatusView.dismiss();
        }
    };

    private void getDetail() {
        NuskinHttp.get(this, Url.getSelectAreas(), new HttpCallBack(this) {

            @Override
            public boolean onError(String errorMessage, int errorCode, Exception e) {
                // On failure the status view is hidden and no page is loaded.
                mStatusView.dismiss();
                return true;
            }

            @Override
            public void onSuccess(String response) {
                List<Area> list = JSON.parseArray(response, Area.class);
                Area selectedArea = null;
                for (Area area : list) {
                    // Area.id is a string, so the area id is turned into text, e.g. 3 becomes "3";
                    // the first matching entry wins.
                    if (TextUtils.equals(String.valueOf(mCurrentId), area.id)) {
                        selectedArea = area;
                        break;
                    }
                }
                mStatusView.dismiss();
                if (selectedArea == null) {
                    // With no matching area, the status view is already hidden and the WebView
                    // stays blank.
                    Log.i(TAG, "onSuccess: no selected area");
                } else {
                    // The type is derived from the matched Area rather than taken from mCurrentId.
                    // Example: type 2 with language 4 loads url_en, while type 3 with language 4
                    // loads tsz_url.
                    int type = AreaManager.getAreaId(selectedArea);
                    int languageId = LanguageManager.getInstance().getLanguageType();
                    if ((type == 2 || type == 4) && languageId == 4) {
                        mWebView.loadUrl(selectedArea.url_en);
                    } else {
                        mWebView.loadUrl(selectedArea.tsz_url);
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                String url = mWebView.getUrl();
                WebBackForwardList history = mWebView.copyBackForwardList();
                int index = history.getCurrentIndex();
                // Same history rule as onLeftClick; the back key is consumed in both branches, so
                // the default back handling never runs for it.
                mWebView.goBackOrForward(index > 1 && url.equals(history.getItemAtIndex(index - 1).getUrl()) ? -2 : -1);
                return true;
            } else {
                finish();
                return true;
            }
        }
        // Keys other than back go to the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
