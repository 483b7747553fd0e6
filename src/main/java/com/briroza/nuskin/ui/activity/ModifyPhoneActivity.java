/*
 * Lets the user replace the account's phone number after confirming a verification code. onCreate
 * sets the country-code button from the current area and shows the current number. The verify-code
 * button checks the new number, locks the number field and requests a code; the field is unlocked
 * when the countdown ends. Submit validates the number and code again, asks for confirmation, then
 * posts the change. On success it stores the new number, clears the token and restarts at
 * LoginActivity in a fresh task. checkPhoneNumber is the shared check for both requests.
 */
package com.briroza.nuskin.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.briroza.common.utils.Utils;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.VerifyCodeButton;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.AreaManager;
import com.briroza.nuskin.model.Area;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPhoneActivity extends NuskinActivity implements View.OnClickListener {
    private static final String TAG = "ModifyPhoneActivity";
    private TextView mNowPhoneNumber;
    private Button mPhoneCode;
    private EditText mInputPhoneNumber;
    private EditText mInputVerifyNumber;
    private VerifyCodeButton mSendVerifyNumber;
    /**
     * Number on the account, used by checkPhoneNumber to reject an unchanged number.
     */
    private String mCurrentPhone;
    private LoadingDialog mLoadingDialog;
    private int mAreaId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);

        Area area = AreaManager.getInstance(this).getArea();
        mAreaId = AreaManager.getInstance(this).getAreaId();
        // updateAreaInfo writes to mPhoneCode, so the views must already be bound here.
        updateAreaInfo(area);

        User user = getNuskinApplication().getCurrentUser();
        mCurrentPhone = user.phone;
        // The current number is shown as the phone code, a space and the number.
        mNowPhoneNumber.setText(getString(R.string.link_now_phone, Utils.plusString(new String[]{user.phoneCode, " ", mCurrentPhone})));
    }

    @Override
    protected void initViews() {
        super.initViews();
        ((TopBar) findViewById(R.id.top_bar)).setOnTopBarListener(this);
        mNowPhoneNumber = (TextView) findViewById(R.id.now_phone);
        mPhoneCode = (Button) findViewById(R.id.area_id);
        mPhoneCode.setOnClickListener(this);
        mInputPhoneNumber = (EditText) findViewById(R.id.phone_number);
        mInputVerifyNumber = (EditText) findViewById(R.id.input_verify_code);
        mSendVerifyNumber = (VerifyCodeButton) findViewById(R.id.get_verify_code);
        mSendVerifyNumber.setOnTimingListener(mTimingListener);
        mSendVerifyNumber.setOnClickListener(this);
        ((Button) findViewById(R.id.submit)).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.area_id:
                selectPhoneCode();
                break;

            case R.id.get_verify_code:
                // checkPhoneNumber has already shown a dialog when it returns null or empty, so
                // this branch only stops.
                String phoneNumber = checkPhoneNumber();
                if (TextUtils.isEmpty(phoneNumber)) {
                    return;
                } else {
                    mSendVerifyNumber.showLoading();
                    // The number field is locked for the countdown so it cannot be edited after a
                    // code was requested for it; onTimingEnd unlocks it.
                    mInputPhoneNumber.setEnabled(false);
                    String verifyCodeParam = getVerifyCodeParam(phoneNumber);
                    NuskinHttp.post(this, Url.getSendVerifyCode(), verifyCodeParam, mVerifyCodeCallBack);
                }
                break;

            case R.id.submit:
                // getParam shows its own dialog on bad input; null means validation failed.
                final String param = getParam();
                if (TextUtils.isEmpty(param)) {
                    Log.i(TAG, "onClick: param is null");
                    return;
                }
                // The change is posted only after the user confirms, using the param built before
                // the dialog opened.
                new BaseDialog.Builder(this)
                        .setMessage(R.string.ensure_change_phone)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                changePhone(param);
                            }
                        })
                        .create().show();
                break;
        }
    }

    private String getParam() {
        JSONObject object = new JSONObject();
        try {
            String phone = checkPhoneNumber();
            if (TextUtils.isEmpty(phone)) {
                return null;
            }
            object.put("phone", phone);
            // The country code is taken from the button text, which updateAreaInfo or
            // selectPhoneCode set.
            object.put("phoneCode", mPhoneCode.getText());
            String verifyCode = mInputVerifyNumber.getText().toString().trim();
            // The phone is checked before the code, so an empty number is reported first even if
            // the code is also empty.
            if (TextUtils.isEmpty(verifyCode)) {
                dialog(R.string.please_input_verifycode);
                return null;
            }
            object.put("code", verifyCode);
        } catch (JSONException e) {
        }
        return object.toString();
    }

    private String getVerifyCodeParam(String phoneNumber) {
        JSONObject object = new JSONObject();
        try {
            // The code request carries the area id read in onCreate, as well as the number and its
            // country code.
            object.put("area", mAreaId);
            object.put("phone", phoneNumber);
            object.put("phoneCode", mPhoneCode.getText());
            object.put("type", 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    private String checkPhoneNumber() {
        String phoneNumber = mInputPhoneNumber.getText().toString().trim();
        // Order of checks: an empty field first, then a match with the current number, then the
        // area rule in User.checkPhoneNumber, whose return value callers treat as empty on
        // failure. Example: " 91234567 " trims to "91234567", and if that is the current number it
        // gets the same-number dialog.
        if (TextUtils.isEmpty(phoneNumber)) {
            dialog(R.string.please_input_phonenumber);
            return null;
        } else if (TextUtils.equals(mCurrentPhone, phoneNumber)) {
            dialog(R.string.phone_number_is_same);
            return null;
        }
        return User.checkPhoneNumber(this, mAreaId, phoneNumber);
    }

    private void changePhone(String param) {
        mLoadingDialog = LoadingDialog.show(this);
        NuskinHttp.post(this, Url.changePhone(), param, new HttpCallBack(this) {
            @Override
            public boolean onError(String errorMessage, int errorCode, Exception e) {
                mLoadingDialog.dismiss();
                return super.onError(errorMessage, errorCode, e);
            }

            @Override
            public void onSuccess(String response) {
                mLoadingDialog.dismiss();
                // The number is read from the field again; it is still the validated value,
                // because the field stays locked during the countdown.
                String phoneNumber = mInputPhoneNumber.getText().toString().trim();
                saveString("key_save_login_phone_number", phoneNumber);
                // Storing null under "token" drops the saved login, so the next screen requires
                // signing in again.
                saveString("token", null);
                Intent intent = new Intent(ModifyPhoneActivity.this, LoginActivity.class);
                // CLEAR_TASK together with NEW_TASK leaves the login screen alone in a new task,
                // so back cannot return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    public VerifyCodeButton.OnTimingListener mTimingListener = new VerifyCodeButton.OnTimingListener() {

        @Override
        public void onTiming(int leftTime) {
        }

        @Override
        public void onTimingEnd() {
            // Unlocks the number field once the countdown ends, so a different number can be
            // entered.
            mInputPhoneNumber.setEnabled(true);
        }
    };

    private HttpCallBack mVerifyCodeCallBack = new HttpCallBack(this) {
        @Override
        public boolean onError(String errorMessage, int errorCode, Exception e) {
            // The button is reset so the user can ask again. The server's message is shown when it
            // has one, and a default text otherwise.
            mSendVerifyNumber.reset();
            if (TextUtils.isEmpty(errorMessage)) {
                dialog(R.string.get_verify_code_fail_title, R.string.get_verify_code_fail);
            } else {
                String title = getString(R.string.get_verify_code_fail_title);
                dialog(title, errorMessage);
            }
            return true;
        }

        @Override
        public void onSuccess(String response) {
            // The countdown starts only after the server accepts the request.
            mSendVerifyNumber.startTiming();
            dialog(R.string.verify_code_send_success);
        }
    };

    private void updateAreaInfo(Area area) {
        // Hong Kong and Macao enable the button so the code can be changed; Taiwan and every other
        // area id fix it to the first code of their array.
        switch (Integer.valueOf(area.id)) {
            case Area.Key.HONGKONG:
                mPhoneCode.setText(Area.Key.PHONE_CODE_HK[0]);
                mPhoneCode.setEnabled(true);
                break;

            case Area.Key.MACAO:
                mPhoneCode.setText(Area.Key.PHONE_CODE_MO[0]);
                mPhoneCode.setEnabled(true);
                break;

            case Area.Key.TAIWAN:
                mPhoneCode.setText(Area.Key.PHONE_CODE_TW[0]);
                mPhoneCode.setEnabled(false);
                break;

            default:
                mPhoneCode.setText(Area.Key.PHONE_CODE_ZH[0]);
                mPhoneCode.setEnabled(false);
                break;
        }
    }

    private void selectPhoneCode() {
        // The list offers the PHONE_CODE_HK entries, and which indexes into that same array.
        new BaseDialog.Builder(this, R.style.Dialog_Bottom_NewLine)
                .setItems(Area.Key.PHONE_CODE_HK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPhoneCode.setText(Area.Key.PHONE_CODE_HK[which]);
                    }
                })
                .isShowFromBottom(true).create().show();
    }
}
