/*
 * Shows the current user's profile in an editable form and posts the edits back to the server.
 * updateUI fills the fields from the application's current user. Focus listeners check numeric and
 * email fields when the user leaves them, and typing in the follower phone field looks up the
 * follower's name. The top bar's right button starts the save: checkToRemove raises a home-refresh
 * flag when key values changed, uploadHeader sends any newly picked header image first, and save
 * builds the request in getParam and posts it. Dates and the header image pass between steps in
 * view tags.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.briroza.common.utils.TimeUtil;
import com.briroza.common.utils.exchange.RegexValidateUtil;
import com.briroza.common.utils.glide.transform.GlideCircleTransform;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.AreaManager;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.widget.PersonInfoItem;
import com.briroza.nuskin.ui.widget.TipGender;
import com.briroza.nuskin.ui.widget.pickview.DateTimePickerDialog;
import com.briroza.nuskin.util.SelectPhotoUtils;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;
import com.briroza.nuskin.util.upload.UploadHeader;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfoActivity extends NuskinActivity implements View.OnClickListener {
    private static final String TAG = "PersonInfoActivity";

    public static final int TYPE_SHOW = 1;// 查看个人信息详情
    public static final int TYPE_PERFECT = 2;// 完善用户信息

    private TopBar mTopBar;

    private ImageView mHeader;
    private PersonInfoItem mName;
    private PersonInfoItem mHeight;
    private TipGender mGender;
    private PersonInfoItem mBirth;
    private PersonInfoItem mTR90Date;
    private PersonInfoItem mInitWeight;
    private PersonInfoItem mTargetWeight;
    private PersonInfoItem mInitFatRate;
    private PersonInfoItem mTargetFatRate;

    private PersonInfoItem mCnNumber;// 国内CMCode号

    private PersonInfoItem mFollowNumber;
    private PersonInfoItem mFollowName;

    private PersonInfoItem mPhoneNumber;// 电话号码

    private PersonInfoItem mEmailItem;
    private PersonInfoItem mCurrenForceItem;// 当前获取到焦点的Item

    /**
     * Holds TYPE_SHOW or TYPE_PERFECT from the starting intent. It picks the title and, after a
     * successful save, whether MainActivity is started in a fresh task.
     */
    private int mType;

    private SelectPhotoUtils mSelectPhotoUtils;
    /**
     * Runs after a photo is picked. It draws the image as a circle in the header and keeps its
     * local path under tag_1, where uploadHeader looks for a pending upload.
     */
    private SelectPhotoUtils.CallBack mSelectPhotoCallBack = new SelectPhotoUtils.CallBack() {

        @Override
        public void onResult(String imageFilePath) {
            Glide.with(PersonInfoActivity.this).load(imageFilePath).transform(new GlideCircleTransform(PersonInfoActivity.this))
                    .into(mHeader);
            mHeader.setTag(R.id.tag_1, imageFilePath);
        }
    };
    /**
     * Only one upload task is kept; getUploadHeaderTask cancels the previous one before making a
     * new one.
     */
    private UploadHeaderTask mHeaderTask;

    /**
     * Read once from AreaManager in initNecessaryData. A value of 3 shows tips on the initial
     * weight and fat rate fields and makes both required in getParam.
     */
    private int mAreaId;
    /**
     * Refreshed in each onResume. While it is null, the phone watcher skips the follower lookup.
     */
    private User mUser;
    private LoadingDialog mLoadingDialog;

    private TextWatcher mPhoneNumberWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit clears the shown follower name at once. A stale name then can't stay beside
            // a new number, and getParam rejects a number that has no name.
            mFollowName.setInputText("");
            if (mUser == null)
                return;
            String phone = s.toString();
            // The area id is read fresh here rather than from mAreaId.
            AreaManager kit = AreaManager.getInstance(PersonInfoActivity.this);
            int areaId = kit.getAreaId();
            // The server lookup runs only once the text forms a number that User.isValidNumber
            // accepts for the area. Partial input while typing sends no request.
            if (User.isValidNumber(areaId, phone))
                getFollowerName(phone);
        }
    };

    private View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean isFoucsed) {
            // The listener is attached to the item's inner input view, so the parent is the
            // PersonInfoItem that owns it.
            PersonInfoItem item = (PersonInfoItem) view.getParent();
            // Gaining focus only records the item. The range or email check runs when focus
            // leaves, so a field that still has focus has not been checked yet.
            if (isFoucsed)
                mCurrenForceItem = item;
            else
                isInputIegally(item);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_perfect_person_info);

        // The type defaults to TYPE_SHOW when the extra is missing. The title is set only when an
        // intent exists.
        Intent intent = getIntent();
        if (intent != null) {
            mType = intent.getIntExtra("activity_type", TYPE_SHOW);
            if (mType == TYPE_PERFECT)
                mTopBar.setText(R.string.perfect_person_info);
            else
                mTopBar.setText(R.string.person_info);
        }

        updateUI();
        mSelectPhotoUtils = new SelectPhotoUtils(this);
        mSelectPhotoUtils.setCallBack(mSelectPhotoCallBack);
    }

    @Override
    protected void initNecessaryData() {
        super.initNecessaryData();
        AreaManager kit = AreaManager.getInstance(this);
        mAreaId = kit.getAreaId();
    }

    @Override
    protected void initViews() {
        super.initViews();
        mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);

        findViewById(R.id.header_content).setOnClickListener(this);
        mHeader = (ImageView) findViewById(R.id.header);
        mName = (PersonInfoItem) findViewById(R.id.name);
        mHeight = (PersonInfoItem) findViewById(R.id.height);
        mGender = (TipGender) findViewById(R.id.gender);
        mBirth = (PersonInfoItem) findViewById(R.id.birth);
        mBirth.setInputListener(this);
        // A tag_1 of 0 means no birth date has been picked in this session. The date picker
        // replaces it with the chosen millis, and save treats any non-zero value as a change that
        // needs a home refresh.
        mBirth.setTag(R.id.tag_1, 0l);
        mTR90Date = (PersonInfoItem) findViewById(R.id.tr90_start_date);
        mTR90Date.setInputListener(this);

        mInitWeight = (PersonInfoItem) findViewById(R.id.initial_weight);
        mInitWeight.setFocusChangeListener(mFocusChangeListener);
        // Area 3 is the only case where the initial weight tip is shown.
        if (mAreaId != 3) {
            mInitWeight.showTips(false);
        } else {
            mInitWeight.showTips(true);
        }
        mTargetWeight = (PersonInfoItem) findViewById(R.id.target_weight);
        mTargetWeight.setFocusChangeListener(mFocusChangeListener);
        mInitFatRate = (PersonInfoItem) findViewById(R.id.initial_fatrate);
        mInitFatRate.setFocusChangeListener(mFocusChangeListener);
        if (mAreaId != 3) {
            mInitFatRate.showTips(false);
        } else {
            mInitFatRate.showTips(true);
        }
        mTargetFatRate = (PersonInfoItem) findViewById(R.id.target_fatrate);
        mTargetFatRate.setFocusChangeListener(mFocusChangeListener);

        mCnNumber = (PersonInfoItem) findViewById(R.id.cn_number);
        mFollowNumber = (PersonInfoItem) findViewById(R.id.follow_people_number);
        mFollowName = (PersonInfoItem) findViewById(R.id.follow_people_name);

        mPhoneNumber = (PersonInfoItem) findViewById(R.id.phone_number);

        mEmailItem = (PersonInfoItem) findViewById(R.id.email);
        mEmailItem.setFocusChangeListener(mFocusChangeListener);
    }

    private void updateUI() {
        // The phone number is only set as a hint, not as input text, and no getParam field reads
        // it.
        User user = getNuskinApplication().getCurrentUser();
        Glide.with(this).load(user.headPic).transform(new GlideCircleTransform(this))
                .placeholder(R.drawable.default_header).into(mHeader);
        mName.setInputText(user.username);
        mHeight.setInputText(user.getTallString());
        mGender.setGender(user.getSex());
        mBirth.setInputText(user.getFormatBirthDay(this));
        // The plain tag holds the birth date in millis. The picker reads it as its starting date,
        // and getParam parses it into the birthday field.
        mBirth.setTag(user.getBirthDay());
        mTR90Date.setInputText(user.getFormatTR90StartTime(this));
        // A zero start time leaves the tag null. getParam then leaves out useProdDate, and
        // checkToRemove skips the start-day comparison.
        if (user.getTR90StartTime() != 0) {
            mTR90Date.setTag(user.getTR90StartTime());
        }
        mInitWeight.setInputText(user.getInitWeigthString());
        mTargetWeight.setInputText(user.getTargetWeightString());
        mInitFatRate.setInputText(user.getInitFatRatioString());
        mTargetFatRate.setInputText(user.getTargetFatRatioString());

        mCnNumber.setInputText(user.cmCode);
        mFollowName.setInputText(user.follower);
        mFollowNumber.setInputText(user.followerPhone);
        // The watcher is added after the follower name and number are filled. Filling the number
        // therefore does not clear the stored name or start a lookup.
        mFollowNumber.addInputWatcher(mPhoneNumberWatcher);

        mPhoneNumber.setInputHint(user.phone);
        mEmailItem.setInputText(user.email);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.header_content:
            mSelectPhotoUtils.select(1, 1, 1);
            break;
        // Both the birth and start-date items route their input clicks here. The parent item's
        // plain tag gives the picker its starting millis, or 0 when the tag is null.
        case R.id.person_item_input:
            final PersonInfoItem item = (PersonInfoItem) v.getParent();
            long time = item.getTag() == null ? 0l : (Long) item.getTag();
            DateTimePickerDialog dialog = new DateTimePickerDialog(this);
            dialog.setDate(time);
            dialog.setSelectDateListener(new DateTimePickerDialog.OnSelectDateListener() {

                @Override
                public void onSelected(String date, long mills) {
                    // The plain tag stores the value that getParam and checkToRemove read. tag_1
                    // records that a date was picked, which save checks for the birth item.
                    item.setTag(mills);
                    item.setTag(R.id.tag_1, mills);
                    item.setInputText(date);
                }
            });
            dialog.show();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUser = getNuskinApplication().getCurrentUser();
    }

    /**
     * Order matters here: the home-refresh flag is set by comparing with the stored user before
     * anything is sent, then the loading dialog opens, then the upload or save chain starts.
     */
    @Override
    public void onRightClick(View view) {
        super.onRightClick(view);
        checkToRemove();

        mLoadingDialog = LoadingDialog.show(this);
        uploadHeader();
    }

    /**
     * Only raises the home_info_need_refresh flag and never clears it. It compares the stored user
     * with the form, using string forms for weights and fat ratios, and the same calendar day for
     * the start date. A missing stored user raises the flag at once.
     */
    private void checkToRemove() {
        User oldUser = getNuskinApplication().getCurrentUser();
        if (oldUser == null) {
            saveBoolean("home_info_need_refresh", true);
            return;
        }
        String oldTargetWeight = oldUser.getTargetWeightString();
        String oldTargetFat = oldUser.getTargetFatRatioString();
        String newWeight = mTargetWeight.getInputText();
        String newFat = mTargetFatRate.getInputText();

        String oldInitWeight = oldUser.getInitWeigthString();
        String oldInitFat = oldUser.getInitFatRatioString();
        String newInitWeight = mInitWeight.getInputText();
        String newInitFat = mInitFatRate.getInputText();

        int newSex = mGender.getSelectedGender();
        int oldSex = oldUser.getSex();
        Log.i(TAG, "newSex = " + newSex);
        Log.i(TAG, "oldSex = " + oldSex);
        if (newSex != oldSex)
            saveBoolean("home_info_need_refresh", true);

        Log.i(TAG, "oldTargetWeight = " + oldTargetWeight);
        Log.i(TAG, "newWeight = " + newWeight);
        Log.i(TAG, "oldTargetFat = " + oldTargetFat);
        Log.i(TAG, "newFat = " + newFat);
        if (!TextUtils.equals(oldTargetFat, newFat) || !TextUtils.equals(oldTargetWeight, newWeight))
            saveBoolean("home_info_need_refresh", true);

        if (!TextUtils.equals(oldInitWeight, newInitWeight) || !TextUtils.equals(oldInitFat, newInitFat))
            saveBoolean("home_info_need_refresh", true);

        Object newTag = mTR90Date.getTag();
        // With no start-date tag, the day comparison is skipped.
        if (newTag == null)
            return;
        long newTR90St = (Long) newTag;
        long oldTr90St = oldUser.getTR90StartTime();
        if (!TimeUtil.isSameDay(oldTr90St, newTR90St))
            saveBoolean("home_info_need_refresh", true);
    }

    /**
     * Builds the update request as a JSON string, or returns null after showing a message when a
     * field fails. Checks run in form order, so only the first problem is reported.
     */
    private String getParam() {
        PersonInfoItem item = mCurrenForceItem;
        // The item that last took focus may never have lost it, so its range or email check runs
        // here.
        if (item != null && !isInputIegally(item))
            return null;
        JSONObject json = new JSONObject();
        try {
            // The tag_2 value is present only after a successful header upload. With a null value,
            // org.json's put drops the headPic key, so the header is not sent.
            json.put("headPic", mHeader.getTag(R.id.tag_2));
            String name = mName.getInputText();
            if (!User.checkUsername(this, name))
                return null;
            json.put("username", name);
            String tall = mHeight.getInputText();
            if (TextUtils.isEmpty(tall)) {
                dialog(R.string.please_input_tall);
                return null;
            }
            json.put("tall", tall);
            json.put("sex", mGender.getSelectedGender());
            long birth = Long.valueOf(mBirth.getTag().toString());
            // A birth date later than the current time is rejected.
            if (birth > System.currentTimeMillis()) {
                dialog(R.string.select_birth_error);
                return null;
            }
            json.put("birthday", birth);
            if (mTR90Date.getTag() != null)
                json.put("useProdDate", (Long) mTR90Date.getTag());
            String initWeight = mInitWeight.getInputText().trim();
            // Height and target values are always required. Initial weight and initial fat ratio
            // are required only in area 3.
            if (TextUtils.isEmpty(initWeight) && mAreaId == 3) {
                dialog(R.string.please_input_initweight);
                return null;
            }
            json.put("initialWeigth", initWeight);
            String targetWeight = mTargetWeight.getInputText().trim();
            if (TextUtils.isEmpty(targetWeight)) {
                dialog(R.string.please_input_targetweight);
                return null;
            }
            json.put("targetWeight", targetWeight);
            String initFatRatio = mInitFatRate.getInputText().trim();
            if (TextUtils.isEmpty(initFatRatio) && mAreaId == 3) {
                dialog(R.string.please_input_initfat);
                return null;
            }
            json.put("intialFatRatio", initFatRatio);
            String targetFatRatio = mTargetFatRate.getInputText().trim();
            if (TextUtils.isEmpty(targetFatRatio)) {
                dialog(R.string.please_input_targetfat);
                return null;
            }
            json.put("targetFatRatio", targetFatRatio);
            json.put("cmCode", mCnNumber.getInputText());

            String followName = mFollowName.getInputText();
            String followNumber = mFollowNumber.getInputText();
            // A follower number with no name means the lookup failed, gave no name, or has not
            // finished yet, so the save is blocked.
            if (TextUtils.isEmpty(followName) && !TextUtils.isEmpty(followNumber)) {
                dialog(R.string.follow_not_exist);
                return null;
            }
            json.put("follower", mFollowName.getInputText());
            json.put("followerPhone", mFollowNumber.getInputText());

            String email = mEmailItem.getInputText();
            // Email is optional, but any non-empty value must pass the regex check.
            if (!TextUtils.isEmpty(email) && !RegexValidateUtil.checkEmail(email)) {
                showErrorEmail(mEmailItem);
                return null;
            }
            json.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private void showSuccess() {
        new BaseDialog.Builder(this).setMessage(R.string.update_userinfo_success).setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In TYPE_PERFECT mode, MainActivity starts in a cleared task. Every mode
                        // then finishes this screen.
                        if (mType == TYPE_PERFECT) {
                            Intent intent = new Intent(PersonInfoActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                        finish();
                    }
                }).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Photo results are passed on so SelectPhotoUtils can call mSelectPhotoCallBack.
        mSelectPhotoUtils.onActivityResult(requestCode, resultCode, data);
    }

    private void uploadHeader() {
        // A non-empty tag_1 means a new photo was picked, so it is uploaded before saving.
        // Otherwise save runs directly.
        String imageFilePath = (String) mHeader.getTag(R.id.tag_1);
        Log.i(TAG, "header = " + imageFilePath);
        if (TextUtils.isEmpty(imageFilePath)) {
            save();
        } else {
            // The top bar listener is removed during the upload so the save button can't start a
            // second chain. It is restored on upload failure or by save.
            mTopBar.setOnTopBarListener(null);
            mHeaderTask = getUploadHeaderTask();
            mHeaderTask.execute(imageFilePath);
        }
    }

    private class UploadHeaderTask extends UploadHeader {

        public UploadHeaderTask(Context context) {
            super(context);
        }

        /**
         * An empty result counts as a failed upload. The saved request is then never sent, the
         * loading dialog is closed and the listener is restored so the user can try again.
         */
        @Override
        protected void onPostExecute(String headerSmallImg) {
            super.onPostExecute(headerSmallImg);
            Log.i(TAG, "headerimage = " + headerSmallImg);
            if (TextUtils.isEmpty(headerSmallImg)) {
                mTopBar.setOnTopBarListener(PersonInfoActivity.this);
                LoadingDialog.dismiss(mLoadingDialog);
                dialog(R.string.upload_header_fail);
            } else {
                // The returned image value is kept under tag_2, where getParam reads it as
                // headPic.
                mHeader.setTag(R.id.tag_2, headerSmallImg);
                save();
            }
        }

    }

    private UploadHeaderTask getUploadHeaderTask() {
        if (mHeaderTask != null) {
            mHeaderTask.cancel(true);
            mHeaderTask = null;
        }
        mHeaderTask = new UploadHeaderTask(this);
        return mHeaderTask;
    }

    /**
     * Ends the chain that onRightClick started. A failed check restores the top bar listener and
     * closes the loading dialog, so the user can correct the field and try again.
     */
    private void save() {
        String param = getParam();
        if (TextUtils.isEmpty(param)) {
            mTopBar.setOnTopBarListener(this);
            LoadingDialog.dismiss(mLoadingDialog);
            return;
        }
        // A non-zero tag_1 on the birth item means a birth date was picked, which also needs a
        // home refresh.
        if ((Long) mBirth.getTag(R.id.tag_1) != 0)
            saveBoolean("home_info_need_refresh", true);
        NuskinHttp.post(this, Url.getUpdateUserinfo(), param, new HttpCallBack(this) {

            @Override
            public void onSuccess(String body) {
                LoadingDialog.dismiss(mLoadingDialog);
                showSuccess();
                // The server's reply replaces the application's current user, so later screens and
                // the next onResume see the saved values.
                User user = JSON.parseObject(body, User.class);
                getNuskinApplication().setUser(user);
            }

            @Override
            public boolean onError(String detail, int code, Exception exception) {
                // An error with detail text shows that text under the fail title. Otherwise a
                // fixed fail message is shown. Both paths restore the save button.
                if (TextUtils.isEmpty(detail))
                    dialog(R.string.save_fail_title, R.string.save_fail_message);
                else {
                    String title = getString(R.string.save_fail_title);
                    dialog(title, detail);
                }
                LoadingDialog.dismiss(mLoadingDialog);
                mTopBar.setOnTopBarListener(PersonInfoActivity.this);
                return true;
            }
        });
    }

    /**
     * Posts the phone number and shows the response body as the follower name. Replies to earlier
     * lookups may arrive in any order, and each one overwrites the name field.
     */
    private void getFollowerName(String phone) {
        JSONObject json = new JSONObject();
        try {
            json.put("phone", phone);
            NuskinHttp.post(this, Url.getGetFollower(), json.toString(), new HttpCallBack(this) {

                @Override
                public void onSuccess(String body) {
                    mFollowName.setInputText(body);
                }

                @Override
                public boolean onError(String detail, int code, Exception exception) {
                    mFollowName.setInputText("");
                    // Returning true marks the error as shown here. When there is no detail, false
                    // leaves the error to HttpCallBack's own handling.
                    if (!TextUtils.isEmpty(detail)) {
                        dialog(detail);
                        return true;
                    }
                    return false;
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true when the item's text is acceptable, and false after showing an error dialog.
     * Empty text always passes, and so does any item that is not email, weight or fat rate.
     */
    private boolean isInputIegally(PersonInfoItem item) {
        String input = item.getInputText();
        if (TextUtils.isEmpty(input)) {
            Log.i(TAG, "not input");
            return true;
        }

        float value;
        int min;
        int max;
        int errorId;
        switch (item.getId()) {
        case R.id.email:
            if (!RegexValidateUtil.checkEmail(input)) {
                showErrorEmail(item);
                return false;
            }
            return true;
        case R.id.initial_weight:
        case R.id.target_weight:
            try {
                value = Float.valueOf(input);
            } catch (NumberFormatException e) {
                // Text that is no number, such as a lone ".", is out of range as well.
                value = Float.NEGATIVE_INFINITY;
            }
            min = getResources().getInteger(R.integer.weight_min);
            max = getResources().getInteger(R.integer.weight_max);
            errorId = R.string.weight_range_error;

            // The lower bound is exclusive and the upper one inclusive: an entry equal to min
            // fails, while one equal to max passes.
            if (value <= min || value > max) {
                showErrorDialog(item, errorId, min, max);
                return false;
            }
            return true;

        case R.id.initial_fatrate:
        case R.id.target_fatrate:
            try {
                value = Float.valueOf(input);
            } catch (NumberFormatException e) {
                // Text that doesn't parse becomes negative infinity and fails the range check.
                value = Float.NEGATIVE_INFINITY;
            }
            min = getResources().getInteger(R.integer.fat_ratio_min);
            max = getResources().getInteger(R.integer.fat_ratio_max);
            errorId = R.string.fat_rate_range_error;

            if (value <= min || value > max) {
                showErrorDialog(item, errorId, min, max);
                return false;
            }
            return true;
        }
        return true;
    }

    private void showErrorDialog(final PersonInfoItem item, int errorId, int min, int max) {
        // The error string is formatted with min and max so the message shows the allowed range.
        String msg = getString(errorId, min, max);
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        // The dialog can't be cancelled. Confirming clears the bad value and returns focus to the
        // item, so it is checked again when focus leaves.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                item.setInputText("");
                item.getFocus();
            }
        });
        builder.create().show();
    }

    /**
     * Works like showErrorDialog but with a fixed email message. Confirming clears the field and
     * returns focus to it.
     */
    private void showErrorEmail(final PersonInfoItem item) {
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setMessage(R.string.please_input_right_email);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                item.setInputText("");
                item.getFocus();
            }
        });
        builder.create().show();
    }
}
