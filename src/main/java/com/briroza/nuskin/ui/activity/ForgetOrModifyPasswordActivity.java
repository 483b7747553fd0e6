/*
 * Drives a password screen in one of two modes, chosen by the integer in the "activity_type"
 * extra: forgot-password, which asks for a phone or email, a verification code and a new password
 * entered twice, and modify-password, which asks for the old password and a new one entered twice.
 * onCreate reads the mode and prefill values from the intent and shows or hides the matching input
 * groups. Clicking the code button validates the contact and posts a code request through
 * mVerifyCodeCallBack. Clicking submit builds a JSON body in getParam and posts it to the mode's
 * URL through mCallBack. The shared mType field is read again in each callback to choose the
 * result dialogs.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.briroza.common.utils.EncryptUtils;
import com.briroza.common.utils.exchange.RegexValidateUtil;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.VerifyCodeButton;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码or修改密码页面
 */
public class ForgetOrModifyPasswordActivity extends NuskinActivity implements View.OnClickListener{

    public static final String TAG = ForgetOrModifyPasswordActivity.class.getSimpleName();

    /**
     * Values expected in the "activity_type" extra; a missing extra falls back to
     * TYPE_FORGET_PASSWORD.
     */
    public static final int TYPE_FORGET_PASSWORD = 10;//忘记密码
    public static final int TYPE_MODIFY_PASSWORD = 11;//修改密码

    /**
     * Extra keys for the prefill values; the area id must parse as an integer, because
     * checkPhoneNumber runs Integer.valueOf on it.
     */
    public static final String KEY_AREA_NUMBER = "key_area_number";
    public static final String KEY_AREA_ID = "key_area_id";
    public static final String KEY_PHONE_NUMBER = "key_phone_number";


    private TopBar mTopBar;
    private View mForgetLine;

    /**区号显示*/
    private Button mAreaCode;
    /**手机或邮箱*/
    private EditText mPhoneOrEmailInput;
    /**验证码组件*/
    private View mVerifyCodeContent;
    /**验证码输入框*/
    private EditText mVerifyCodeInput;
    /**旧密码输入*/
    private EditText mOldPasswordInput;
    /**新密码输入*/
    private EditText mInputPassword;
    /**确认新密码输入*/
    private EditText mInputPasswordAgain;

    private VerifyCodeButton mSendVerifyNumber;

    /**传进来的页面类型 对应修改密码和忘记密码*/
    private int mType;
    /**区号*/
    private String mAreaCodeString;
    /**区域id*/
    private String mAreaIdString;

    /**
     * Used only in forgot mode, to prefill the contact input.
     */
    private String mPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_modify_password);

        // When the intent is null, mType stays 0, which matches neither constant, so the switch
        // below only logs.
        Intent intent = getIntent();
        if (null != intent){
            mType = intent.getIntExtra("activity_type", TYPE_FORGET_PASSWORD);
            mAreaCodeString = intent.getStringExtra(KEY_AREA_NUMBER);
            mAreaIdString = intent.getStringExtra(KEY_AREA_ID);
            mPhoneNumber = intent.getStringExtra(KEY_PHONE_NUMBER);
        }

        // Relies on initViews having assigned every view field before this point; each mode shows
        // its own inputs and hides the other mode's.
        switch (mType) {
            case TYPE_FORGET_PASSWORD:
                mTopBar.setText(R.string.forgot_password);
                mForgetLine.setVisibility(View.VISIBLE);
                mPhoneOrEmailInput.setText(mPhoneNumber);
                mPhoneOrEmailInput.setVisibility(View.VISIBLE);
                mVerifyCodeContent.setVisibility(View.VISIBLE);
                mOldPasswordInput.setVisibility(View.GONE);
                mInputPasswordAgain.setHint(R.string.hint_ensure_new_password);
                break;
            case TYPE_MODIFY_PASSWORD:
                mTopBar.setText(R.string.modify_password);
                mForgetLine.setVisibility(View.GONE);
                mPhoneOrEmailInput.setVisibility(View.GONE);
                mVerifyCodeContent.setVisibility(View.GONE);
                mOldPasswordInput.setVisibility(View.VISIBLE);
                mInputPasswordAgain.setHint(R.string.hint_ensure_new_password);
                break;
            default:
                Log.i(TAG, "type is error");
                break;
        }

    }

    @Override
    protected void initViews() {
        // The listeners set here are this activity, so onClick receives both the code button and
        // the submit button.
        super.initViews();
        mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);
        mForgetLine = findViewById(R.id.forgot_line);
        mAreaCode = (Button) findViewById(R.id.area_id);
        mPhoneOrEmailInput = (EditText) findViewById(R.id.phone_or_email);
        mVerifyCodeContent = findViewById(R.id.verify_code_content);
        mVerifyCodeInput = (EditText) findViewById(R.id.input_verify_code);
        mOldPasswordInput = (EditText) findViewById(R.id.old_password);
        mInputPassword = (EditText) findViewById(R.id.password);
        // Sets the default typeface on the password fields, whose fonts the password input type
        // can otherwise change.
        mInputPassword.setTypeface(Typeface.DEFAULT);
        mInputPasswordAgain = (EditText) findViewById(R.id.ensure_password);
        mInputPasswordAgain.setTypeface(Typeface.DEFAULT);
        mSendVerifyNumber = (VerifyCodeButton) findViewById(R.id.get_verify_code);
        // mTimingListener re-enables the contact input when the countdown ends, undoing the
        // disable done before a code request.
        mSendVerifyNumber.setOnTimingListener(mTimingListener);
        mSendVerifyNumber.setOnClickListener(this);
        Button submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Only two views are registered here, so the else branch below handles the submit button.
        if (v.getId() == R.id.get_verify_code) {
            String phone = isValidContact();
            if (TextUtils.isEmpty(phone)){
                return;
            }

            // The contact input is locked while the request and countdown run, so the code stays
            // tied to the contact it was sent to.
            mSendVerifyNumber.showLoading();//UI
            mPhoneOrEmailInput.setEnabled(false);
            String param = getVerifyCodeParam(phone);
            NuskinHttp.post(this, Url.getSendVerifyCode(), param, mVerifyCodeCallBack);
        }else {
            // getParam shows its own dialog and returns null when validation fails, so an empty
            // result here means stop quietly.
            String param = getParam();
            switch (mType){
                case TYPE_MODIFY_PASSWORD:
                    if (TextUtils.isEmpty(param)){
                        return;
                    }
                    NuskinHttp.post(this, Url.getModifyPasswordUrl(), param, mCallBack);
                    break;
                case TYPE_FORGET_PASSWORD:
                    if (TextUtils.isEmpty(param)){//参数不合法
                        return;
                    }
                    NuskinHttp.post(this, Url.getForgetPasswordUrl(), param, mCallBack);
                    break;
                default:
                    Log.i(TAG, "type is error");
                    break;
            }
        }
    }

    /**
     * Builds the submit body for the current mode and returns null on the first failed check,
     * after a dialog. Passwords are sent as MD5 hashes of the trimmed text; the phone and the code
     * are sent as typed. An unknown mode adds nothing and yields the JSON text of an empty object.
     */
    private String getParam() {
        JSONObject object = new JSONObject();
        String phoneNum;
        try {
            switch (mType){
                case TYPE_MODIFY_PASSWORD:
                    String oldPass = mOldPasswordInput.getText().toString().trim();
                    if (TextUtils.isEmpty(oldPass)){
                        dialog(R.string.hint_input_old_password);
                        return null;
                    }
                    // The old-password check runs before the new-password checks, so an empty old
                    // password is reported first.
                    object.put("password", EncryptUtils.md5(oldPass));

                    String newPass = mInputPassword.getText().toString().trim();
                    String newPassAgain = mInputPasswordAgain.getText().toString().trim();
                    // Returns false when the pair does not pass; any message for the user comes
                    // from inside User.ensureNewPassword.
                    boolean passChecked = User.ensureNewPassword(this, newPass, newPassAgain);

                    if (!passChecked){
                        return null;
                    }
                    // Compares the trimmed plain text, so "abc" and " abc " count as the same
                    // password.
                    if (TextUtils.equals(oldPass, newPass)){
                        dialog(R.string.old_password_eq_new_password);
                        return null;
                    }
                    object.put("newpassword", EncryptUtils.md5(newPass));
                    break;
                case TYPE_FORGET_PASSWORD:
                    // Reuses the same contact check as the code request, so an invalid contact is
                    // refused again at submit.
                    phoneNum = isValidContact();
                    if (TextUtils.isEmpty(phoneNum)) {
                        return null;
                    }
                    object.put("phone", phoneNum);
                    String verifyCode = mVerifyCodeInput.getText().toString().trim();
                    if (TextUtils.isEmpty(verifyCode)){
                        dialog(R.string.please_input_verifycode);
                        return null;
                    }
                    object.put("code", verifyCode);
                    String pass = mInputPassword.getText().toString().trim();
                    String passAgain = mInputPasswordAgain.getText().toString().trim();
                    // Forgot mode uses User.ensurePassword, not User.ensureNewPassword, for the
                    // two new-password fields.
                    boolean ensurePassword = User.ensurePassword(this, pass, passAgain);
                    if (!ensurePassword){
                        return null;
                    }
                    object.put("password", EncryptUtils.md5(pass));

                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            // If JSONException is thrown, the method still returns whatever fields were added
            // before it.
            e.printStackTrace();
        }
        return object.toString();
    }

    /**请求修改or忘记密码的返回*/
    private HttpCallBack mCallBack = new HttpCallBack(this){
        // Picks a title and fallback message by mode. For an unknown mode the title stays null and
        // errorMsg passes through unchanged.
        @Override
        public boolean onError(String errorMsg, int errorCode, Exception error) {
            String title = null;
            switch (mType){
                case TYPE_FORGET_PASSWORD:
                    title = getString(R.string.reset_password_fail_title);
                    if (TextUtils.isEmpty(errorMsg)){
                        errorMsg = getString(R.string.reset_password_fail_message);
                    }
                    break;
                case TYPE_MODIFY_PASSWORD:
                    title = getString(R.string.modify_password_fail_title);
                    if (TextUtils.isEmpty(errorMsg)){
                        errorMsg = getString(R.string.modify_password_fail_message);
                    }
                    break;
                default:
                    break;
            }
            dialog(title, errorMsg);
            // Returns true after showing its own dialog, unlike the friend-info callback, which
            // returns the base class result.
            return true;
        }

        @Override
        public void onSuccess(String json) {
            switch (mType){
                case TYPE_FORGET_PASSWORD:
                    dialog(R.string.password_already_reset, true);
                    break;
                case TYPE_MODIFY_PASSWORD:
                    dialog(R.string.password_already_modify, true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns the trimmed input when it passes either the phone check for the current area or the
     * email regex; otherwise it shows a dialog and returns null. The value returned is the raw
     * input, never the value from checkPhoneNumber. For example, "abc" fails both checks and
     * yields null.
     */
    public String isValidContact(){
        String contact = mPhoneOrEmailInput.getText().toString().trim();
        String phone = checkPhoneNumber(contact);
        if (TextUtils.isEmpty(phone) && !RegexValidateUtil.checkEmail(contact)){
            dialog(R.string.please_input_valid_phonenumber_or_email);
            contact = null;
        }
        return contact;
    }

    private String checkPhoneNumber(String number){
        // Throws NumberFormatException when the area id extra is null or not a decimal integer.
        int areaIndex = Integer.valueOf(mAreaIdString);
        return User.checkPhoneNumber(this, areaIndex, number, false);
    }

    /**
     * 获取验证码请求的参数 Json
     */
    private String getVerifyCodeParam(String contact) {
        // The request carries the area id as a string, the contact as typed and a fixed type value
        // of 2.
        JSONObject object = new JSONObject();
        try {
            object.put("area", mAreaIdString);
            object.put("phone", contact);
            object.put("type", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    private HttpCallBack mVerifyCodeCallBack = new HttpCallBack(this){
        @Override
        public void onSuccess(String json) {
            // The countdown starts only after the server accepts the request; onTimingEnd then
            // unlocks the contact input.
            mSendVerifyNumber.startTiming();
            dialog(R.string.verify_code_send_success);
        };
        @Override
        public boolean onError(String error, int errorNo, Exception exception) {
            // Puts the button back to its normal state; the server text, when present, replaces
            // the default failure message.
            mSendVerifyNumber.reset();
            if (TextUtils.isEmpty(error)){
                dialog(R.string.get_verify_code_fail_title, R.string.get_verify_code_fail);
            }else {
                String title = getString(R.string.get_verify_code_fail_title);
                dialog(title, error);
            }
            return true;
        };

    };

    /**
     * Only the end of the countdown matters; ticks are ignored.
     */
    public VerifyCodeButton.OnTimingListener mTimingListener = new VerifyCodeButton.OnTimingListener() {
        @Override
        public void onTiming(int time) {

        }

        @Override
        public void onTimingEnd() {
            mPhoneOrEmailInput.setEnabled(true);
        }
    };

}
