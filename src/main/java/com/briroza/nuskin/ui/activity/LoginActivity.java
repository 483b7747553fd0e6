/*
 * Signs a user in against the server of the selected area. Each resume reloads the stored area,
 * wipes any previous session and refills the saved account number. The login button builds a JSON
 * body from the inputs and posts it. The shared callback then stores the user, sets the push
 * alias, refreshes language and areas, and replaces the task with MainActivity. Picking an area in
 * the dialog switches the server URL, push tags, coupons, advisory data and language in one step.
 * An auto-login flag together with a stored token skips the screen entirely in onCreate.
 */
package com.briroza.nuskin.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.AndroidInfo;
import com.briroza.common.utils.EncryptUtils;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.database.DatabaseHelper;
import com.briroza.nuskin.manager.AdvisoryManager;
import com.briroza.nuskin.manager.AreaManager;
import com.briroza.nuskin.manager.CouponManager;
import com.briroza.nuskin.manager.LanguageManager;
import com.briroza.nuskin.manager.NotificationManager;
import com.briroza.nuskin.manager.WristbandManager;
import com.briroza.nuskin.model.Area;
import com.briroza.nuskin.model.UserMaker;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.widget.dialog.AreaSelectDialog;
import com.briroza.nuskin.util.CheckUtils;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;
import com.briroza.nuskin.util.jpush.JPushUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends NuskinActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";

    /**
     * Intent extra key; when it is true, the screen opens with a dialog saying the token was
     * rejected and a new login is needed.
     */
    public static final String KEY_RELOGIN = "key_re_login";

    private TopBar mTopBar;
    private ImageView mLogo;
    private EditText mAccountInput;
    private EditText mPasswordInput;
    private CheckBox mAutoLogin;

    private LoadingDialog mLoadingDialog;

    /**
     * mArea is the area used for the next request. mBeforArea is the area loaded on resume, and
     * onSuccess compares the two to decide whether the language must be refreshed.
     */
    private Area mArea;
    private Area mBeforArea;

    /**
     * Shared by every login post. On failure it hides the loading dialog and shows either the
     * server's message under a login-failed title or, when the message is empty, a generic retry
     * message.
     */
    private HttpCallBack mCallBack = new HttpCallBack(this) {

        @Override
        public boolean onError(String error, int op, Exception e) {
            LoadingDialog.dismiss(mLoadingDialog);
            if (TextUtils.isEmpty(error)) {
                dialog(R.string.login_fail_retry);
            } else {
                String title = getString(R.string.login_fail);
                dialog(title, error);
            }
            return true;
        }

        @Override
        public void onSuccess(String result) {
            LoadingDialog.dismiss(mLoadingDialog);
            // The auto-login flag and the raw response string are saved before parsing; that same
            // string under key_user_cache is what UserMaker is built from here.
            saveBoolean("key_auto_login", mAutoLogin.isChecked());
            saveString("key_user_cache", result);
            UserMaker maker = JSON.parseObject(result, UserMaker.class);
            getNuskinApplication().setUser(maker.maker());
            DatabaseHelper.getInstance(LoginActivity.this).upateBlob(maker.getBlob());

            // Registers the logged-in user's id as the push alias.
            JPushUtils.getInstance(LoginActivity.this).setAlias(maker.userinfo.id);

            // The language is refreshed only when the user picked a different area after the last
            // resume. mArea is non-null here because getParam refuses to post without an area.
            if (!mArea.equals(mBeforArea)){
                LanguageManager.getInstance().update();
            }
            AreaManager.getInstance(LoginActivity.this).initAreas(true);

            // NEW_TASK with CLEAR_TASK drops this screen and everything under it from the task.
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Auto-login needs both the saved flag and a non-empty token; the early return skips the
        // relogin dialog and the checkbox setup because this activity finishes at once.
        boolean isAutoLogin = mSharedPreferences.getBoolean("key_auto_login", false);
        String token = mSharedPreferences.getString("token", null);
        if (isAutoLogin && !TextUtils.isEmpty(token)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        if (getIntent().getBooleanExtra(KEY_RELOGIN, false))
            dialog(R.string.token_error_need_login);
        mAutoLogin.setChecked(isAutoLogin);

    }

    /**
     * Reads the stored area. When there is none, both area fields keep their previous values, and
     * the buttons then ask for an area first. Otherwise the logo, title text, server URL and push
     * tags are all set to match that area.
     */
    private void updateUIByArea(){
        Area area = AreaManager.getInstance(this).getArea();
        if (area == null){
            Log.i(TAG, "onCreate: area is null");
            return;
        }
        mBeforArea = area;
        mArea = area;
        updateLogo(AreaManager.getAreaId(mArea));
        mTopBar.setRightText(mArea.name);
        // Later requests go to this area's server, so this must happen before any login post.
        Url.setServerUrl(mArea);

        JPushUtils.getInstance(this).setTags(AreaManager.getAreaIdString(mArea));
    }

    @Override
    protected void initViews() {
        super.initViews();
        mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);
        mLogo = (ImageView) findViewById(R.id.logo);
        mAccountInput = (EditText) findViewById(R.id.account);
        mPasswordInput = (EditText) findViewById(R.id.password);
        mPasswordInput.setTypeface(Typeface.DEFAULT);
        mAutoLogin = (CheckBox) findViewById(R.id.auto_login);
        mAutoLogin.setOnCheckedChangeListener(mAutoLoginListener);

        ((TextView) findViewById(R.id.forgot_password)).setOnClickListener(this);
        ((Button) findViewById(R.id.login)).setOnClickListener(this);
        ((Button) findViewById(R.id.register)).setOnClickListener(this);

        findViewById(R.id.login_facebook).setOnClickListener(this);
    }

    @Override
    public void onRightClick(View view) {
        super.onRightClick(view);
        showSelectAreaDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUIByArea();
        LanguageManager.getInstance().update();
        // clearStatus runs on every resume, so returning to this screen always discards the
        // previous session.
        clearStatus();
        mAutoLogin.setText(R.string.auto_login);
        // Restores the account number saved in onPause, or leaves the field empty when none was
        // saved.
        String number = mSharedPreferences.getString("key_save_login_phone_number", "");
        mAccountInput.setText(number);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The trimmed account is kept for the next resume; an empty field removes the key so no
        // stale number comes back.
        String number = mAccountInput.getText().toString().trim();
        if (TextUtils.isEmpty(number)){
            Log.i(TAG, "onPause: saved number is empty");
            mSharedPreferences.edit().remove("key_save_login_phone_number").commit();
        } else {
            saveString("key_save_login_phone_number", number);
        }
    }

    /**
     * Forgot-password and register both need an area first. Forgot-password passes the area code
     * and id as separate extras, while register passes the whole Area serialised to JSON.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forgot_password:
                if (mArea == null) {
                    showNeedSelectAreaDialog();
                    return;
                }
                Intent forgetIntent = new Intent(this, ForgetOrModifyPasswordActivity.class);
                forgetIntent.putExtra("activity_type", ForgetOrModifyPasswordActivity.TYPE_FORGET_PASSWORD);
                forgetIntent.putExtra("key_area_number", mArea.code);
                forgetIntent.putExtra("key_area_id", mArea.id);
                startActivity(forgetIntent);
                break;

            case R.id.register:
                if (mArea == null) {
                    showNeedSelectAreaDialog();
                    return;
                }
                Intent registerIntent = new Intent(this, RegisterActivity.class);
                String area = JSON.toJSONString(mArea);
                registerIntent.putExtra("key_area", area);
                startActivity(registerIntent);
                break;

            case R.id.login:

                // getParam returns null after showing its own dialog when something is missing, so
                // the loading dialog and the post only start for a complete form.
                String param = getParam();
                if (TextUtils.isEmpty(param)) {
                    return;
                }
                mLoadingDialog = LoadingDialog.show(this);
                NuskinHttp.post(this, Url.getLoginUrl(), param, mCallBack);
                break;
            default:
        }
    }

    /**
     * Checks run in the order area, username, password, so only the first missing item is
     * reported. For example, with an area chosen, the username filled in and the password blank,
     * the user sees the please-input-password dialog and null is returned.
     */
    private String getParam() {

        if (mArea == null) {
            showNeedSelectAreaDialog();
            return null;
        }

        String username = mAccountInput.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            dialog(R.string.please_input_username);
            return null;
        }
        String password = mPasswordInput.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            dialog(R.string.please_input_password);
            return null;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("username", username);
            // The trimmed password is sent as an MD5 digest from EncryptUtils, along with the
            // device id and the fixed device type "android".
            object.put("password", EncryptUtils.md5(password));
            object.put("deviceId", AndroidInfo.deviceId(this));
            object.put("deviceType", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Saves the flag on every toggle, so the choice persists even if no login succeeds.
     */
    private CompoundButton.OnCheckedChangeListener mAutoLoginListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            saveBoolean("key_auto_login", isChecked);
        }
    };

    /**
     * The dialog's single button leads straight to the area picker.
     */
    private void showNeedSelectAreaDialog() {
        BaseDialog dialog = new BaseDialog.Builder(this)
                .setMessage(R.string.please_choice_area_first)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSelectAreaDialog();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * AreaManager supplies the area list as a JSON string; an empty string means no areas are
     * available, and an error dialog is shown instead of the picker.
     */
    private void showSelectAreaDialog() {
        String areaString = AreaManager.getInstance(this).getAllAreaString();
        if (TextUtils.isEmpty(areaString)){
            dialog(R.string.select_area_error);
            return;
        }

        List<Area> areas = JSON.parseArray(areaString, Area.class);
        AreaSelectDialog dialog = new AreaSelectDialog(this, areas);
        dialog.setCallBack(new AreaSelectDialog.CallBack() {
            @Override
            public void select(Area area) {
                mTopBar.setRightText(area.name);
                mArea = area;
                updateLogo(AreaManager.getAreaId(mArea));
                AreaManager.getInstance(LoginActivity.this).setArea(mArea);
                Url.setServerUrl(mArea);

                JPushUtils.getInstance(LoginActivity.this).setTags(AreaManager.getAreaIdString(mArea));

                CouponManager.getInstance(LoginActivity.this).update(mArea.id);

                AdvisoryManager.getInstance(LoginActivity.this).forceReload();

                LanguageManager.getInstance().update();
            }

        });

        dialog.show();
    }

    // area ids: 1 mainland, 2 and 3 share the Taiwan / Hong Kong logo
    private void updateLogo(int areaId) {
        // Any other area id leaves the current logo unchanged.
        switch (areaId) {
            case Area.Key.MAINLAND:
                mLogo.setImageResource(R.drawable.logo_mainland);
                break;
            case Area.Key.HONGKONG:
            case Area.Key.TAIWAN:
                mLogo.setImageResource(R.drawable.logo_tw_hk);
                break;
        }
    }

    /**
     * Removes the cached user, store area and food reminder data and both target flags, drops the
     * user from the application, disconnects and forgets the wristband, stops food reminders and
     * removes the push alias. commit writes each removal synchronously.
     */
    private void clearStatus() {
        mSharedPreferences.edit().remove("key_user_cache").commit();
        mSharedPreferences.edit().remove("key_cache_store_area").commit();
        mSharedPreferences.edit().remove("key_food_reminder_cache").commit();
        CheckUtils.removeWeightTargetFlag(mSharedPreferences);
        CheckUtils.removeTR90TargetFlag(mSharedPreferences);
        getNuskinApplication().removeUser();
        WristbandManager wristbandManager = WristbandManager.getInstance(this);
        wristbandManager.disConnectWristband();
        wristbandManager.removeAddress();
        wristbandManager.setCanUploadMultiData(true);

        NotificationManager.getInstance(this).stopFoodReminder();
        JPushUtils.getInstance(this).remvoeAliasDelay();
    }


}
