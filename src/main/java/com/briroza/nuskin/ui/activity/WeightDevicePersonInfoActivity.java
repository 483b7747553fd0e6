/*
 * Lets the user pick one of four scale user slots for the current app user and write that user's
 * birth date, sex and height into that slot on the connected scale. saveUser stores the slot index
 * in the shared BodyIndicatorsSyncActivity.currentUser and asks the peripheral to read that slot.
 * The reply comes back through the handler, and isDiffUser compares it with the app profile. Then,
 * either directly or after a confirmation dialog, editUserInformation fills the slot's
 * TNTUserInformation and saveUserInformation writes it. Every exit goes through back2Measure,
 * which hands a refresh flag back to the caller as the result.
 */
package com.briroza.nuskin.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briroza.common.utils.TimeUtil;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.manager.MeasureManager;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;

import java.util.Calendar;
import java.util.Date;

import jp.co.synonor.comm.ble.TNTUserInformation;

public class WeightDevicePersonInfoActivity extends NuskinActivity implements View.OnClickListener {

    private TopBar mTopBar;
    private TextView tvNumber;
    private TextView tvBirth;
    private TextView tvHeight;
    private TextView tvSex;
    private RelativeLayout rlNumber;
    /**
     * Labels offered by the slot picker. The slot index used everywhere else is the label minus
     * one, so it runs from 0 to 3.
     */
    public static final String[] USER_NUMBERS = {"1", "2", "3", "4"};
    private User user;
    /**
     * Read from the "is_force" extra. When true, leaving by the back key or the left bar button
     * runs saveUser instead of closing, so the slot is written before the screen goes.
     */
    private boolean isForce = false;
    private LoadingDialog mLoadingDialog;//加载的dialog
    /**
     * Set once a DIS_CONNECT arrives. From then on, every way out returns with a refresh request
     * and no save is tried.
     */
    private boolean mIsDisconnect = false;
    /**
     * 1 * 10 * 1000 = 10000 ms, so the screen waits ten seconds for a reply before CANCEL_DIALOG
     * closes it.
     */
    public static final long DELAY_TIME = 1 * 10 * 1000;//延时的时间
    MeasureManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight_device_person_info);
        user = getNuskinApplication().getCurrentUser();
        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null) {
            isForce = mBundle.getBoolean("is_force");
        } else {
            isForce = false;
        }
        // The handler below receives the SELECT_USER, SAVE_USER and DIS_CONNECT messages from MeasureManager.
        manager = MeasureManager.getInstance(getApplicationContext(), handler);
        // The handler field is initialized when the activity is constructed, so it already exists
        // when it is passed here.
        manager.setHandler(handler);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);
        rlNumber = (RelativeLayout) findViewById(R.id.rl_number);
        tvNumber = (TextView) findViewById(R.id.tv_number);
        tvBirth = (TextView) findViewById(R.id.tv_birth);
        tvHeight = (TextView) findViewById(R.id.tv_height);
        tvSex = (TextView) findViewById(R.id.tv_sex);
        // currentUser is a 0-based slot index and is shown 1-based: index 2 displays "3".
        tvNumber.setText((BodyIndicatorsSyncActivity.currentUser + 1) + "");
        rlNumber.setOnClickListener(this);
        initData();
    }

    /**
     * Fills the read-only fields from the profile. getSex() of 1 shows the man label, and any
     * other value shows the woman label.
     */
    private void initData() {
        User user = getNuskinApplication().getCurrentUser();
        tvBirth.setText(user.getFormatBirthDay(this));
        tvHeight.setText(user.getTallString());
        if (user.getSex() == 1) {
            tvSex.setText(getResources().getString(R.string.str_weight_device_man));
        } else {
            tvSex.setText(getResources().getString(R.string.str_weight_device_woman));
        }
    }

    @Override
    public void onClick(View v) {
        // The number row is the only view given this listener, so a click opens the slot picker,
        // which writes the chosen label straight into tvNumber.
        showParamsDialog(USER_NUMBERS, tvNumber);
    }

    @Override
    public void onLeftClick(View view) {
        // Same decision as the back key: after a disconnect, return with refresh; otherwise save
        // first when forced, or return without refresh.
        if (mIsDisconnect) {
            back2Measure(true);
        } else {
            if (!isForce) {
                back2Measure(false);
            } else {
                saveUser();
            }
        }

    }

    @Override
    public void onRightClick(View view) {
        super.onRightClick(view);
        saveUser();
    }

    /**
     * Bottom list dialog in which the chosen item's text replaces tv's text. Nothing else is
     * stored until saveUser reads the text back.
     */
    private void showParamsDialog(final String[] array, final TextView tv) {
        BaseDialog dialog = new BaseDialog.Builder(this, R.style.Dialog_Bottom_NewLine).setItems(array, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                tv.setText(array[which]);
            }
        }).isShowFromBottom(true).create();
        dialog.show();
    }

    /**
     * The shown slot, e.g. "2", becomes index 1 for both currentUser and the read request. The
     * reply arrives as SELECT_USER. A non-numeric text throws NumberFormatException.
     */
    private void saveUser() {
        // The spinner stays up until isDiffUser or back2Measure dismisses it.
        mLoadingDialog = LoadingDialog.show(this);
        BodyIndicatorsSyncActivity.currentUser = Integer.parseInt(tvNumber.getText().toString().trim()) - 1;
        BodyIndicatorsSyncActivity.mPeripheral.retrieveUserInformation(Integer.parseInt(tvNumber.getText().toString().trim()) - 1);
        // 10: timeout message
        handler.sendEmptyMessageDelayed(BodyIndicatorsSyncActivity.CANCEL_DIALOG, DELAY_TIME);
    }

    /**
     * SELECT_USER means the slot's stored data was read. SAVE_USER means the write finished:
     * user.id combined with the slot index is saved under "user_number". DIS_CONNECT means a
     * disconnect; the flag makes later back presses also request a refresh. CANCEL_DIALOG is the
     * timeout posted by saveUser.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == BodyIndicatorsSyncActivity.SELECT_USER) {
                // The reply arrived in time, so the pending ten-second timeout is dropped before
                // the comparison.
                handler.removeMessages(BodyIndicatorsSyncActivity.CANCEL_DIALOG);
                isDiffUser(msg.getData());
            } else if (msg.what == BodyIndicatorsSyncActivity.SAVE_USER) {
                saveString("user_number", user.id + BodyIndicatorsSyncActivity.currentUser);
                back2Measure(false);
            } else if (msg.what == BodyIndicatorsSyncActivity.DIS_CONNECT) {
                mIsDisconnect = true;
                back2Measure(true);
            } else if (msg.what == BodyIndicatorsSyncActivity.CANCEL_DIALOG) {
                back2Measure(true);
            }
        }
    };

    /**
     * Dismisses the spinner, then compares the profile with the slot's stored values from the
     * bundle: "birthday" as epoch millis formatted with date_format, "sex" as an int, "tall" as a
     * string. When birth dates and heights match and the two sex strings differ, the slot is
     * rewritten at once; otherwise the override dialog asks first. A missing "tall" makes
     * Float.valueOf throw.
     */
    private void isDiffUser(Bundle bundle) {
        LoadingDialog.dismiss(mLoadingDialog);
        User user = getNuskinApplication().getCurrentUser();
        String birth_new = user.getFormatBirthDay(this);
        String sex_new = user.sex;
        float height_new = Float.valueOf(user.tall);
        String birth_old = TimeUtil.format(bundle.getLong("birthday"), getString(R.string.date_format));
        String sex_old = bundle.getInt("sex") + "";
        // Both heights are parsed to float before comparing, so "170" and "170.0" match.
        float height_old = Float.valueOf(bundle.getString("tall"));
        if (birth_new.equals(birth_old) && !sex_new.equals(sex_old) && height_new == height_old) {
            // The slot's TNTUserInformation is looked up in MeasureManager by the index as a
            // string; for example, label "2" gives key "1". The write happens only if editing
            // succeeded and the peripheral reports ready.
            if (editUserInformation(manager.getUserList().get(Integer.toString(Integer.parseInt(tvNumber.getText().toString().trim()) - 1)))) {
                if (BodyIndicatorsSyncActivity.verifyPeripheralReady()) {
                    BodyIndicatorsSyncActivity.mPeripheral.saveUserInformation(manager.getUserList().get(Integer.toString(Integer.parseInt(tvNumber.getText().toString().trim()) - 1)), Integer.parseInt(tvNumber.getText().toString().trim()) - 1);
                }
            }
        } else {
            final BaseDialog dialog = new BaseDialog.Builder(this, R.style.myDialogTheme).create();
            dialog.setCancelable(false);
            dialog.show();
            dialog.getWindow().setContentView(R.layout.dialog_weight_device_user_override);
            TextView tvContent = (TextView) dialog.getWindow().findViewById(R.id.tv_content);
            TextView tvSure = (TextView) dialog.getWindow().findViewById(R.id.tv_sure);
            TextView tvCancel = (TextView) dialog.getWindow().findViewById(R.id.tv_cancel);
            // The dialog names the slot by its 1-based label.
            tvContent.setText(String.format(getString(R.string.str_weight_device_user_override_label),
                    Integer.toString(Integer.parseInt(tvNumber.getText().toString().trim()))));
            tvSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Confirming runs the same edit-and-write as the direct path. Cancelling only
                    // closes the dialog, with nothing written and the screen left open.
                    if (editUserInformation(manager.getUserList().get(Integer.toString(Integer.parseInt(tvNumber.getText().toString().trim()) - 1)))) {
                        if (BodyIndicatorsSyncActivity.verifyPeripheralReady()) {
                            BodyIndicatorsSyncActivity.mPeripheral.saveUserInformation(manager.getUserList().get(Integer.toString(Integer.parseInt(tvNumber.getText().toString().trim()) - 1)), Integer.parseInt(tvNumber.getText().toString().trim()) - 1);
                        }
                    }
                }
            });
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Fills info in place from the profile and stores it back in MeasureManager under
     * currentUser's index. It returns false only when reading the sex throws. The nickname is the
     * slot label, and the record date is now.
     */
    public boolean editUserInformation(TNTUserInformation info) {
        long time = System.currentTimeMillis();
        info.setDate(new Date(time));

        /* Enter the user nickname */
        info.setNickname(tvNumber.getText().toString().trim());

         /* Enter the user date of birth */
        String birth = user.getFormat4BirthDay();
        // getFormat4BirthDay is split on "-" into year, month and day. Calendar months are
        // 0-based, so "1990-05-17" becomes set(1990, 4, 17). The time of day stays that of
        // getInstance().
        String year = birth.split("-")[0];
        int mYear = Integer.parseInt(year);
        String month = birth.split("-")[1];
        int mMonth = Integer.parseInt(month) - 1;
        String day = birth.split("-")[2];
        int mDay = Integer.parseInt(day);
        Calendar cal = Calendar.getInstance();
        cal.set(mYear, mMonth, mDay);
        info.setDateOfBirth(cal.getTime());

         /* Select the user gender */
        int gender;
        try {
            // Gender is written inverted: getSex() of 1 gives 0, and 0 gives 1.
            gender = Math.abs(user.getSex() - 1);
        } catch (Exception e) {
            return false;
        }
        info.setGender(gender);

         /* Enter the user height */
        info.setHeight(user.tall);

        // Keyed by currentUser, which saveUser set from the same label that isDiffUser uses to
        // look the record up.
        manager.setUserList(info, Integer.toString(BodyIndicatorsSyncActivity.currentUser));
        return true;
    }

    /**
     * Sets the result and closes the screen. isRefresh true asks the caller to refresh; it is used
     * after a disconnect or a timeout.
     */
    private void back2Measure(boolean isRefresh) {
        Intent intent = new Intent();
        intent.setClass(this, BodyIndicatorsSyncActivity.class);
        intent.putExtra("is_refresh", isRefresh);
        // The caller reads result code SAVE_USER_CODE and "is_refresh".
        setResult(BodyIndicatorsSyncActivity.SAVE_USER_CODE, intent);
        LoadingDialog.dismiss(mLoadingDialog);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mIsDisconnect) {
                back2Measure(true);
            } else {
                // In forced mode the key is consumed by returning true. The screen then stays open
                // until SAVE_USER, a disconnect or the timeout closes it.
                if (isForce) {
                    saveUser();
                    return true;
                } else {
                    back2Measure(false);
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
