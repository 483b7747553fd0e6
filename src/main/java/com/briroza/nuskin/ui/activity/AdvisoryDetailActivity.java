/*
 * Shows one advisory article. The header is filled first from the launching intent, and then
 * overwritten by the server's detail response, whose HTML body is loaded into the WebView.
 * onCreate reads the intent, fetches the detail and sends a view-count request. All three rely on
 * mAdvisoryId, which is set in updateUIByIntent, so that call must come first. The favourite icon
 * toggles through favAdvisory or cancelFavAdvisory. Its click listener is removed while a request
 * runs and is restored in both callbacks. When opened from a notification, the screen tries a
 * token login, and back or the left button go to the main or login screen instead of just closing.
 */
package com.briroza.nuskin.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.AndroidInfo;
import com.briroza.common.utils.Utils;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.ShareManager;
import com.briroza.nuskin.model.AdvisoryDetail;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.model.UserMaker;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvisoryDetailActivity extends NuskinActivity implements View.OnClickListener {

    private static final String TAG = AdvisoryDetailActivity.class.getSimpleName();
    /**
     * Taken from the "journalId" extra and used in every request URL and in the share call.
     */
    public String mAdvisoryId;
    /**
     * Set from the "from_notif" extra. It triggers verifyToken and reroutes back and left-button
     * navigation through back2Main.
     */
    public boolean isFromNotif;

    private TextView mTitle;
    private TextView mDate;
    private TextView mFavCount;
    private ImageView mFav;
    private WebView mContent;
    /**
     * Starts as the intent's "imageUrl" and is replaced by the server's image URL once the detail
     * loads; it is passed to sharing.
     */
    private String mBannerPath;
    /**
     * Kept so the share text in onRightClick uses the latest title, either from the intent or from
     * the server.
     */
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advisory_detail);

        ShareManager.initPlatformDevInfo(this);

        updateUIByIntent();
        getDetail();
        pvuv();
    }

    @Override
    protected void initViews() {
        super.initViews();
        final TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);

        mTitle = (TextView) findViewById(R.id.title);
        mDate = (TextView) findViewById(R.id.date);
        mFavCount = (TextView) findViewById(R.id.fav_count);
        mFav = (ImageView) findViewById(R.id.fav);
        mFav.setOnClickListener(this);
        mContent = (WebView) findViewById(R.id.content);
        initWebView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The WebView's onResume is looked up by name and invoked at run time; any failure in
            // lookup or invocation only prints a stack trace, and resume continues.
            mContent.getClass()
                    .getMethod("onResume")
                    .invoke(mContent, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This is rechecked on every resume, so a user who logs in elsewhere can use the favourite
        // icon on return, and a logged-out user cannot.
        if (getNuskinApplication().isLogin()) {
            mFav.setEnabled(true);
        } else {
            mFav.setEnabled(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            mContent.getClass()
                    .getMethod("onPause")
                    .invoke(mContent, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateUIByIntent() {
        Intent intent = getIntent();
        mAdvisoryId = intent.getStringExtra("journalId");
        isFromNotif = intent.getBooleanExtra("from_notif", false);

        title = intent.getStringExtra("title");
        mTitle.setText(title);

        String date = intent.getStringExtra("date");
        mDate.setText(date);

        // These intent values are placeholders until getDetail succeeds; a missing "fav_count"
        // shows 0 through the fav_count_number format.
        boolean isPraise = intent.getBooleanExtra("isPraise", false);
        mFav.setSelected(isPraise);

        int favCount = intent.getIntExtra("fav_count", 0);
        String number = getString(R.string.fav_count_number, favCount);
        mFavCount.setText(number);

        mBannerPath = intent.getStringExtra("imageUrl");

        // Only notification launches try the token login; screens opened from the list rely on the
        // existing session.
        if (isFromNotif)
            verifyToken();
    }

    /**
     * Overwrites the intent-supplied header with server values, including favourite state and
     * count, so stale list data is corrected.
     */
    private void updateUIByResult(AdvisoryDetail.NewsBean newsBean) {
        int favCount = newsBean.getPraiseNum();
        String number = getString(R.string.fav_count_number, favCount);

        title = newsBean.getNewTitle();
        mTitle.setText(title);
        mDate.setText(newsBean.getFormatDate());
        mFavCount.setText(number);
        mFav.setSelected(newsBean.isPraised());
        mBannerPath = newsBean.getImgurl();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {
        //创建缓存路径
        String dbPath = getDatabasePath("webview").getPath();
        // Without external storage the app's own cache folder is used.
        String cachePath = (getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir()).getPath();

        // JavaScript, DOM storage, the web database and app cache are all enabled so the article
        // HTML can run scripts and store data offline under the paths above; zoom is allowed with
        // built-in controls.
        WebSettings settings = mContent.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setDomStorageEnabled(true);
        /*******************************web离线浏览******************************************/
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(dbPath);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(cachePath);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
    }

    private void getDetail() {
        // The user id comes from getLoginUserId, which gives null when nobody is logged in.
        String param = Utils.plusString(new String[]{Url.getAdvisoryDetail(), "?id=", mAdvisoryId, "&userId=", getLoginUserId()});
        NuskinHttp.get(this, param, new HttpCallBack(this) {
            @Override
            public boolean onError(String error, int errorCode, Exception e) {
                // Error code 2 is handled here by showing the message in a dialog and returning
                // true; any other code is left to the base handler.
                if (errorCode == 2) {
                    dialog(error, true);
                    return true;
                }
                return super.onError(error, errorCode, e);
            }

            @Override
            public void onSuccess(String result) {
                AdvisoryDetail detail = JSON.parseObject(result, AdvisoryDetail.class);
                // The article arrives as an HTML string, so it is loaded as data with a base URL
                // of the literal string "null", UTF-8 encoding and no history URL.
                mContent.loadDataWithBaseURL(
                        "null",
                        detail.getNews().getContent(),
                        "text/html",
                        "utf-8",
                        null
                );
                updateUIByResult(detail.getNews());
            }
        });
    }

    private void pvuv() {
        String uri = Utils.plusString(new String[]{Url.getAdvisoryPVUV(), "?id=", mAdvisoryId, "&userId=", getLoginUserId()});
        // The view-count request passes no callback, so its response and any failure are not
        // handled here.
        NuskinHttp.post(this, uri, "", null);
    }

    public void favAdvisory() {
        String param = Utils.plusString(new String[]{Url.favAdvisory(), "?id=", mAdvisoryId});
        NuskinHttp.post(this, param, "", new HttpCallBack(this) {
            @Override
            public boolean onError(String error, int errorCode, Exception e) {
                // The click listener is restored before anything else, so the icon works again
                // after a failed request.
                mFav.setOnClickListener(AdvisoryDetailActivity.this);
                if (errorCode == 2) {
                    dialog(error, true);
                    return true;
                }
                return super.onError(error, errorCode, e);
            }

            @Override
            public void onSuccess(String result) {
                // The new state is the local opposite of the current one, and only the count comes
                // from the server. For example, a body of "13" shows 13 favourites; a non-numeric
                // body would make Integer.valueOf throw.
                boolean isFav = !mFav.isSelected();
                mFav.setSelected(isFav);
                String text = getString(R.string.fav_count_number, Integer.valueOf(result));
                mFavCount.setText(text);

                mFav.setOnClickListener(AdvisoryDetailActivity.this);
            }
        });
    }

    /**
     * Mirrors favAdvisory against the cancel URL. It has the same listener restore, the same
     * error-code-2 dialog and the same local toggle, with the count taken from the response.
     */
    public void cancelFavAdvisory() {
        String param = Utils.plusString(new String[]{Url.cancelFavAdvisory(), "?id=", mAdvisoryId});
        NuskinHttp.post(this, param, "", new HttpCallBack(this) {
            @Override
            public boolean onError(String error, int errorCode, Exception e) {
                mFav.setOnClickListener(AdvisoryDetailActivity.this);
                if (errorCode == 2) {
                    dialog(error, true);
                    return true;
                }
                return super.onError(error, errorCode, e);
            }

            @Override
            public void onSuccess(String result) {
                boolean isFav = !mFav.isSelected();
                mFav.setSelected(isFav);
                String text = getString(R.string.fav_count_number, Integer.valueOf(result));
                mFavCount.setText(text);

                mFav.setOnClickListener(AdvisoryDetailActivity.this);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fav:
                // The listener is removed so repeated taps cannot start overlapping requests. The
                // icon's selected state then decides whether to add or remove the favourite.
                mFav.setOnClickListener(null);
                if (!v.isSelected()) {
                    favAdvisory();
                } else {
                    cancelFavAdvisory();
                }
                break;
        }
    }

    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        // Share text is two string resources around the app name, followed by the current title.
        String content = Utils.plusString(new String[]{
                getString(R.string.str_share_unit1),
                getAppName(),
                getString(R.string.str_share_unit2),
                title
        });
        ShareManager.getInstance(this)
                .shareAdvisory(
                        this,
                        mAdvisoryId,
                        content,
                        mBannerPath
                );
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        // The base handler runs first; notification launches then go to back2Main instead of only
        // leaving the screen.
        if (isFromNotif)
            back2Main();
    }

    @Override
    public void onBackPressed() {
        // A normal launch returns the final favourite state as "isPraise" so the caller can update
        // its row. A notification launch skips this and routes through back2Main.
        // super.onBackPressed runs in both cases.
        if (isFromNotif) {
            back2Main();
        } else {
            Intent data = new Intent();
            data.putExtra("isPraise", mFav.isSelected());
            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }

    private void back2Main() {
        Intent intent = new Intent();
        // The target screen depends on whether the token login has set a user.
        if (getNuskinApplication().isLogin())
            intent.setClass(this, MainActivity.class);
        else
            intent.setClass(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TOP lets the target start fresh or come back to the front over this
        // screen; this screen then finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void verifyToken() {
        // A token login is tried only when auto-login is on and a token is stored; otherwise the
        // reason is logged and nothing is sent.
        boolean isAutoLogin = mSharedPreferences.getBoolean("key_auto_login", false);
        String token = mSharedPreferences.getString("token", null);
        if (!isAutoLogin || TextUtils.isEmpty(token)) {
            Log.i(TAG, "isAutoLogin = " + isAutoLogin + "  ,hasToken = " + !TextUtils.isEmpty(token));
            return;
        }

        // The login body carries the token, device id and a fixed device type; a JSONException
        // only prints, and the partial object is still sent.
        JSONObject param = new JSONObject();
        try {
            param.put("token", token);
            param.put("deviceId", AndroidInfo.deviceId(this));
            param.put("deviceType", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NuskinHttp.post(this, Url.getLoginUrl(), param.toString(), new HttpCallBack(this) {
            @Override
            public boolean onError(String error, int errorCode, Exception e) {
                // Returning true marks every failure as handled, so a failed silent login shows
                // nothing to the user.
                return true;
            }

            @Override
            public void onSuccess(String result) {
                // The raw response is cached under "key_user_cache", and the parsed user becomes
                // the application's current user, which back2Main and the favourite icon then see
                // as logged in.
                saveString("key_user_cache", result);
                UserMaker maker = JSON.parseObject(result, UserMaker.class);
                getNuskinApplication().setUser(maker.maker());

            }
        });
    }

    private String getLoginUserId() {
        User user = getNuskinApplication().getCurrentUser();
        // Returns null when there is no current user, so request URLs may carry no real user id.
        return user == null ? null : user.id;
    }

}
