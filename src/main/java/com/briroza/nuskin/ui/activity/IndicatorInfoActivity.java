/*
 * Shows an HTML description of one indicator, fetched from the server by the indicator code passed
 * in the launching intent. onCreate reads the code and the title, puts the title on the top bar
 * and posts the code as JSON. On success the response is rendered in the WebView and the status
 * view is dismissed; on error the status view shows its error state. The view fields are assigned
 * in initViews and must be set before onCreate uses them after setContentView.
 */
package com.briroza.nuskin.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.briroza.common.widget.StatusView;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import org.json.JSONException;
import org.json.JSONObject;

public class IndicatorInfoActivity extends NuskinActivity{
    public static final String KEY_TITLE = "key_title";
    private TopBar mTopBar;
    private WebView mContent;
    private StatusView mStatusView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indicator_info);
        // A missing "activity_type" extra gives code 0, which is still sent.
        int type = getIntent().getIntExtra("activity_type",0);
        String title = getIntent().getStringExtra(KEY_TITLE);
        mTopBar.setText(title);
        getDetail(type);
        mStatusView.showLoading();
    }

    @Override
    protected void initViews() {
        super.initViews();
        mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);
        mContent = (WebView) findViewById(R.id.content);
        mStatusView = (StatusView) findViewById(R.id.status);
    }

    private void getDetail(int type) {
        JSONObject object = new JSONObject();
        // If building the JSON throws, the exception is only printed and no request is made.
        try{
            object.put("indicatoCode",type);
            NuskinHttp.post(this, Url.getIndicatorInfo(), object.toString(), new HttpCallBack(this) {
                @Override
                public boolean onError(String msg, int flag, Exception e) {
                    mStatusView.showError();
                    return super.onError(msg, flag, e);
                }

                @Override
                public void onSuccess(String response) {
                    load(response);
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void load(String response) {
        // The response body is treated as HTML text, with the string "null" as base URL and no
        // history URL.
        mContent.loadDataWithBaseURL("null", response, "text/html", "utf-8", null);
        mStatusView.dismiss();
    }
}
