/*
 * Collects registration details, requests an SMS verification code and submits the registration,
 * with each request sent as a JSON body. The selected Area is stored as the area TextView's tag.
 * It drives the phone-code button, the phone-number check and both request bodies. Choosing a
 * different area also switches the server URL, the push tags and the stored area, then fetches the
 * agreement text again. The Next button's listener is removed while a registration is in flight
 * and restored by RegisterCallBack. On success the user is stored locally and the activity hands
 * over to PersonInfoActivity. After a code request, the phone and area fields stay locked until
 * the countdown's end callback.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.AndroidInfo;
import com.briroza.common.utils.EncryptUtils;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.VerifyCodeButton;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.database.DatabaseHelper;
import com.briroza.nuskin.manager.AreaManager;
import com.briroza.nuskin.model.Area;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.model.UserMaker;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.widget.dialog.AreaSelectDialog;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;
import com.briroza.nuskin.util.jpush.JPushUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends NuskinActivity implements View.OnClickListener {

    private static final String TAG = "RegisterActivity";
    private EditText mInputUserName;
    private Button mPhoneCode;
    private EditText mInputPhoneNumber;
    private EditText mInputVerifyNumber;
    private EditText mInputPassword;
    private EditText mInputPasswordAgain;
    private CheckBox mAgreeAgreement;
    private TextView mAreaSelect;
    private VerifyCodeButton mSendVerifyNumber;
    private View mNextButton;
    private String mAgreementString;
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Intent intent = getIntent();
        // The area arrives as JSON under "key_area". updateAreaInfo needs initViews to have
        // already run, and it stores the Area tag that both request builders later cast and read.
        if (intent != null) {
            updateAreaInfo(JSON.parseObject(intent.getStringExtra("key_area"), Area.class));
        }
        // The agreement is fetched asynchronously. Until the reply arrives mAgreementString is
        // null, and the agreement screen would receive a null extra.
        getAgreement();
    }

    @Override
    protected void initViews() {
        super.initViews();

        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);
        mInputUserName = (EditText) findViewById(R.id.name);
        mPhoneCode = (Button) findViewById(R.id.area_id);
        mPhoneCode.setOnClickListener(this);
        mInputPhoneNumber = (EditText) findViewById(R.id.phone_number);
        mInputVerifyNumber = (EditText) findViewById(R.id.input_verify_code);
        mInputPassword = (EditText) findViewById(R.id.password);
        mInputPassword.setTypeface(Typeface.DEFAULT);
        mInputPasswordAgain = (EditText) findViewById(R.id.ensure_password);
        mInputPasswordAgain.setTypeface(Typeface.DEFAULT);
        mAgreeAgreement = (CheckBox) findViewById(R.id.agree_agreement);
        ((TextView)findViewById(R.id.agreement)).setOnClickListener(this);
        mAreaSelect = (TextView) findViewById(R.id.select_area);
        mAreaSelect.setOnClickListener(this);
        mSendVerifyNumber = (VerifyCodeButton) findViewById(R.id.get_verify_code);
        mSendVerifyNumber.setOnTimingListener(mTimingListener);
        mSendVerifyNumber.setOnClickListener(this);
        mNextButton = findViewById(R.id.next);
        mNextButton.setOnClickListener(this);
    }

    private void showArea() {
        String area = AreaManager.getInstance(this).getAllAreaString();
        // before is the Area tag at the moment the dialog opens. Picking an equal area returns
        // early, so nothing is reset.
        final Object before = mAreaSelect.getTag();
        List<Area> list = JSON.parseArray(area, Area.class);
        AreaSelectDialog dialog = new AreaSelectDialog(this, list);
        dialog.setCallBack(new AreaSelectDialog.CallBack() {
            @Override
            public void select(Area area) {
                if (area.equals(before)) {
                    Log.i(TAG, "select: area is same");
                    return;
                }
                // The UI and tag are updated first, then the push tags, stored area and server
                // URL. The agreement fetch comes last, so its request is made after the server URL
                // has changed.
                updateAreaInfo(area);
                JPushUtils.getInstance(RegisterActivity.this).setTags(AreaManager.getAreaIdString(area));
                AreaManager.getInstance(RegisterActivity.this).setArea(area);
                Url.setServerUrl(area);
                // Clearing the old text means the agreement screen gets an empty string, not the
                // previous area's text, while the new one loads.
                mAgreementString = "";
                getAgreement();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                String param = getRegisterParam();
                if (TextUtils.isEmpty(param)) {
                    return;
                }
                mLoadingDialog = LoadingDialog.show(this);
                // Removing the listener blocks a second submission while the request is pending.
                // Both onError and onSuccess of RegisterCallBack put it back.
                mNextButton.setOnClickListener(null);
                NuskinHttp.post(this, Url.getRegistUrl(), param, new RegisterCallBack(this));
                break;
            case R.id.get_verify_code:
                // The phone number is validated against the current area before any code is
                // requested. An invalid number returns without sending a request.
                String phoneNumber = checkPhoneNumber();
                if (TextUtils.isEmpty(phoneNumber)) {
                    return;
                }
                mSendVerifyNumber.showLoading();
                // These fields stay disabled until mTimingListener's onTimingEnd enables them
                // again.
                mInputPhoneNumber.setEnabled(false);
                mAreaSelect.setEnabled(false);
                String paramVerify = getVerifyCodeParam(phoneNumber);
                NuskinHttp.post(this, Url.getSendVerifyCode(), paramVerify, mVerifyCodeCallBack);
                break;
            case R.id.area_id:
                selectPhoneCode();
                break;
            case R.id.agreement:
                Intent intent = new Intent(this, AgreementActivity.class);
                // Passes whatever agreement text has arrived so far, which may still be null or
                // empty.
                intent.putExtra("key_agreement", mAgreementString);
                startActivity(intent);
                break;
            case R.id.select_area:
                showArea();
                break;
        }
    }

    /**
     * Builds the code request from the tag's area id, the trimmed phone number, the phone code
     * shown on the button and a fixed type of 1.
     */
    private String getVerifyCodeParam(String phoneNumber) {
        JSONObject object = new JSONObject();
        try {
            object.put("area", ((Area)mAreaSelect.getTag()).id);
            object.put("phone", phoneNumber);
            object.put("phoneCode", mPhoneCode.getText());
            object.put("type", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Fields are checked in form order, and null is returned at the first failure, so each tap
     * reports only one problem. For the verification code and the agreement it shows the dialog
     * itself.
     */
    private String getRegisterParam() {
        JSONObject object = new JSONObject();
        try {
            // Requires that updateAreaInfo has already stored an Area in mAreaSelect's tag.
            object.put("area", ((Area)mAreaSelect.getTag()).id);
            String userName = mInputUserName.getText().toString().trim();
            if (!User.checkUsername(this, userName)) {
                return null;
            }
            object.put("username", userName);
            String phoneNumber = checkPhoneNumber();
            if (TextUtils.isEmpty(phoneNumber)) {
                return null;
            }
            object.put("phone", phoneNumber);
            object.put("phoneCode", mPhoneCode.getText());
            String verifyCode = mInputVerifyNumber.getText().toString().trim();
            if (TextUtils.isEmpty(verifyCode)) {
                dialog(R.string.please_input_verifycode);
                return null;
            }
            object.put("code", verifyCode);
            String password = mInputPassword.getText().toString().trim();
            String ensurePassword = mInputPasswordAgain.getText().toString().trim();
            // Both passwords are trimmed before they are compared, so leading and trailing spaces
            // are dropped from the password that gets sent.
            if (!User.ensurePassword(this, password, ensurePassword)) {
                return null;
            }
            // Only the digest from EncryptUtils.md5 is sent, never the password text itself.
            object.put("password", EncryptUtils.md5(password));
            object.put("deviceId", AndroidInfo.deviceId(this));
            object.put("deviceType", "android");
            // The agreement box is checked last, after every field has been validated and added.
            if (!mAgreeAgreement.isChecked()) {
                dialog(R.string.please_agreement);
                return null;
            }
        } catch (JSONException e) {
            Log.e(TAG, "format json exception = "+ e);
        }
        return object.toString();
    }

    /**
     * 检查手机号码是否合法
     * @return 校验后的手机号码，为空表示不合法
     */
    private String checkPhoneNumber() {
        String phoneNumber = mInputPhoneNumber.getText().toString().trim();
        // The area id string is parsed as an int before the check, so it must hold a number.
        return User.checkPhoneNumber(this, Integer.valueOf(((Area)mAreaSelect.getTag()).id), phoneNumber);
    }

    private void getAgreement() {
        NuskinHttp.get(this, Url.getAgreementUrl(), new HttpCallBack(this) {
            @Override
            public void onSuccess(String response) {
                mAgreementString = response;
            }
        });
    }

    private void updateAreaInfo(Area area) {
        mAreaSelect.setText(area.name);
        mAreaSelect.setTag(area);
        // Each area sets its default phone code (the first entry of its list) and whether that
        // code can be changed. Hong Kong and Macao allow choosing. Taiwan and any other id fix the
        // code: for example, an unknown id gets the first PHONE_CODE_ZH entry and a disabled
        // button.
        switch (Integer.valueOf(area.id)) {
            case Area.Key.HONGKONG:
                mPhoneCode.setText(Area.Key.PHONE_CODE_HK[0]);
                mPhoneCode.setEnabled(true);
                break;
            case Area.Key.TAIWAN:
                mPhoneCode.setText(Area.Key.PHONE_CODE_TW[0]);
                mPhoneCode.setEnabled(false);
                break;
            case Area.Key.MACAO:
                mPhoneCode.setText(Area.Key.PHONE_CODE_MO[0]);
                mPhoneCode.setEnabled(true);
                break;
            default:
                mPhoneCode.setText(Area.Key.PHONE_CODE_ZH[0]);
                mPhoneCode.setEnabled(false);
                break;
        }
    }

    private void selectPhoneCode() {
        // Shows the PHONE_CODE_HK entries as a dialog from the bottom, and the tapped index picks
        // the code shown on the button.
        new BaseDialog.Builder(this, R.style.Dialog_Bottom_NewLine)
                .setItems(Area.Key.PHONE_CODE_HK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPhoneCode.setText(Area.Key.PHONE_CODE_HK[which]);
                    }
                }).isShowFromBottom(true).create().show();
    }

    public VerifyCodeButton.OnTimingListener mTimingListener = new VerifyCodeButton.OnTimingListener() {
        @Override
        public void onTiming(int secondsLeft) {

        }

        // The end of the countdown enables the phone and area fields that were disabled when the
        // code was requested.
        @Override
        public void onTimingEnd() {
            mInputPhoneNumber.setEnabled(true);
            mAreaSelect.setEnabled(true);
        }
    };

    /**
     * 注册的回调
     */
    private class RegisterCallBack extends HttpCallBack {

        public RegisterCallBack(Context context) {
            super(context);
        }

        @Override
        public boolean onError(String errorMsg, int code, Exception error) {
            mNextButton.setOnClickListener(RegisterActivity.this);
            LoadingDialog.dismiss(mLoadingDialog);
            try {
                if (TextUtils.isEmpty(errorMsg)) {
                    dialog(R.string.register_fail_title, R.string.register_fail_message);
                } else {
                    String title = getString(R.string.register_fail_title);
                    dialog(title, errorMsg);
                }
            } catch (WindowManager.BadTokenException e) {
                return false;
            }
            return true;
        }

        @Override
        public void onSuccess(String response) {
            mNextButton.setOnClickListener(RegisterActivity.this);
            LoadingDialog.dismiss(mLoadingDialog);
            // The parsed response supplies both the user and a blob. The user goes to the
            // application object, the blob goes to the database, and the user id becomes the push
            // alias.
            UserMaker userMaker = JSON.parseObject(response, UserMaker.class);
            getNuskinApplication().setUser(userMaker.maker());
            DatabaseHelper.getInstance(RegisterActivity.this).upateBlob(userMaker.getBlob());
            JPushUtils.getInstance(RegisterActivity.this).setAlias(userMaker.userinfo.id);
            // The number is read from the still-filled field and saved under
            // "key_save_login_phone_number" before the activity finishes.
            saveString("key_save_login_phone_number", mInputPhoneNumber.getText().toString().trim());
            Intent intent = new Intent(RegisterActivity.this, PersonInfoActivity.class);
            intent.putExtra("activity_type", PersonInfoActivity.TYPE_PERFECT);
            startActivity(intent);
            // Finishing removes registration from the back stack, so pressing back on the next
            // screen does not return here.
            RegisterActivity.this.finish();
        }
    }

    private HttpCallBack mVerifyCodeCallBack = new HttpCallBack(this) {

        @Override
        public boolean onError(String errorMsg, int code, Exception error) {
            // On error the button is reset instead of counting down. The server's message, or a
            // generic text when it is empty, is shown, and true is always returned.
            mSendVerifyNumber.reset();
            if (TextUtils.isEmpty(errorMsg)) {
                dialog(R.string.get_verify_code_fail_title, R.string.get_verify_code_fail);
            } else {
                String title = getString(R.string.get_verify_code_fail_title);
                dialog(title, errorMsg);
            }
            return true;
        }

        @Override
        public void onSuccess(String response) {
            // The countdown starts only after the server has accepted the code request.
            mSendVerifyNumber.startTiming();
            dialog(R.string.verify_code_send_success);
        }
    };
}
