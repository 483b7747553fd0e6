/*
 * Lets the user enter the food for one meal and saves it. Each meal has a day and time, an amount
 * and a cook type for each of four food fields, a signed choice and an optional photo, and the
 * bottom bar picks meal type 1, 2 or 3. At setup the activity loads the cook type table and the
 * stored record for the current day and meal. Picking another day or meal reloads that record, and
 * the views are filled from it, or from defaults when the request fails. Most state sits in view
 * tags: the date and time values in milliseconds, each amount's list index, and a picked photo's
 * local path. Saving starts at the top bar's right button: a newly picked photo is uploaded first,
 * then the record is posted, then an advice dialog built from the reply is shown.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.bumptech.glide.Glide;
import com.briroza.common.utils.TimeUtil;
import com.briroza.common.utils.Utils;
import com.briroza.common.widget.BottomBar;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.FoodRecord;
import com.briroza.nuskin.model.FoodRecordTip;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.ui.NuskinApplication;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.widget.dialog.FoodRecordAdviceDialog;
import com.briroza.nuskin.ui.widget.dialog.FoodRecordTipDialog;
import com.briroza.nuskin.ui.widget.pickview.DateTimePicker;
import com.briroza.nuskin.ui.widget.pickview.DateTimePickerDialog;
import com.briroza.nuskin.util.HelpUtils;
import com.briroza.nuskin.util.SelectPhotoUtils;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;
import com.briroza.nuskin.util.upload.UploadHeader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明：饮食录入
 */

public class InputFoodRecordActivity extends NuskinActivity implements View.OnClickListener {

    private static final String TAG = "InputFoodRecordActivity";
    /**
     * Its listener also acts as the save switch: onRightClick clears it, and the upload and save
     * error paths set it back.
     */
    private TopBar mTopBar;
    /**
     * The tag holds the chosen day as a long in milliseconds. It is sent as createDate when
     * loading, and combined with the time tag when saving.
     */
    private TextView mSelectDate;
    /**
     * The tag holds a millisecond value. Only its hour and minute are used, through getTime, when
     * saving.
     */
    private TextView mSelectTime;
    /**
     * Each intake view's tag holds an Integer index into FOOD_INTAKE, with 0 at start. While it is
     * 0, the matching type view does not open its picker.
     */
    private TextView mRiceIntake;
    /**
     * Type views show a cook type name. When saving, the name is mapped back to its code through
     * mCookType.
     */
    private TextView mRiceType;
    private TextView mFruitIntake;
    private TextView mFruitType;
    private TextView mNonMeatIntake;
    private TextView mNonMeatType;
    private TextView mMeatIntake;
    private TextView mMeatType;

    /**
     * The record loaded for the current day and meal. It is null while a load is pending or after
     * one fails, and getCookType uses it to choose which bind method to run again.
     */
    private FoodRecord mFoodRecord;
    /**
     * When R.id.be is checked, isSigned is sent as 1; any other choice sends 0.
     */
    private RadioGroup mSignGroup;
    /**
     * llUpLoadPhoto shows when there is no photo and llPic shows when there is one. ivPic's tag_1
     * holds a picked local file path, or "" when none is pending.
     */
    private LinearLayout llUpLoadPhoto;
    private LinearLayout llPic;
    private ImageView ivPic;

    private SelectPhotoUtils mSelectPhotoUtils;
    /**
     * 主食烹饪方式、水果烹饪方式、荤菜烹饪方式、素菜烹饪方式
     */
    private Map<String, String> mCookType;
    /**
     * Cook type names in the key order of the sorted map; mShowTypes is built from this list.
     */
    private ArrayList<String> mCookTypeList;

    /**
     * One loading dialog is shared by loading, uploading and saving, and each request's callback
     * dismisses it.
     */
    private LoadingDialog mLoadingDialog;


    /**
     * These values tell showParamsDialog which unit string to append: UNIT1 the first, UNIT2 the
     * second, and UNIT_NULL none, which is used for cook type lists.
     */
    public final String UNIT1 = "1"; //单位1
    public final String UNIT2 = "2"; //单位2
    public final String UNIT_NULL = "3"; //无单位

    /**
     * For entries 0 to 6, the index is twice the amount shown: "1.5" sits at index 3 and "3" at
     * index 6. That index is what tags hold and what is sent, except that "3+" at index 7 is
     * stored as 8.
     */
    public static final String[] FOOD_INTAKE = {"0", "0.5", "1", "1.5", "2", "2.5", "3", "3+"};
    /**
     * Stays null until the cook types arrive and at least one exists. The type pickers and the
     * default type text read it.
     */
    private String[] mShowTypes = null;

    /**
     * Only one upload is kept: getUploadHeaderTask cancels any earlier task before creating a new
     * one.
     */
    private UploadHeaderTask mHeaderTask;
    /**
     * The full server address of the current photo, taken from the loaded record or a finished
     * upload; it is "" when there is none. Saving sends only its last path part.
     */
    private String mImageUrl = "";

    private int mMealType = 1; //默认为早餐

    /**
     * The server's reply to a save, read by showSuccess.
     */
    private FoodRecordTip mFoodRecordTip = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The cook type map starts empty, so lookups in bindData2Views made before the types
        // arrive return null instead of failing.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_record);
        mCookType = new HashMap<String, String>();
        mCookTypeList = new ArrayList<>();
        mSelectPhotoUtils = new SelectPhotoUtils(this);
        mSelectPhotoUtils.setCallBack(mSelectPhotoCallBack);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The date field starts at TimeUtil.getCurrentDate and the time field at the current
        // instant. Both keep these values as tags that are later read back with long casts.
        mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);
        mSelectDate = (TextView) findViewById(R.id.select_date);
        mSelectDate.setText(TimeUtil.format(TimeUtil.getCurrentDate(), getString(R.string.date_format)));
        mSelectDate.setTag(TimeUtil.getCurrentDate());
        mSelectDate.setOnClickListener(this);

        mSelectTime = (TextView) findViewById(R.id.select_time);
        mSelectTime.setText(TimeUtil.format(System.currentTimeMillis(), getString(R.string.time_format)));
        mSelectTime.setTag(System.currentTimeMillis());
        mSelectTime.setOnClickListener(this);

        mRiceIntake = (TextView) findViewById(R.id.tv_rice);
        mRiceIntake.setOnClickListener(this);
        // The tag is an Integer, because onClick reads it back with an int cast.
        mRiceIntake.setTag(0); //初始时主食值为0

        mFruitIntake = (TextView) findViewById(R.id.tv_fruit);
        mFruitIntake.setOnClickListener(this);
        mFruitIntake.setTag(0); //初始时水果值为0

        mNonMeatIntake = (TextView) findViewById(R.id.tv_egg);
        mNonMeatIntake.setOnClickListener(this);
        mNonMeatIntake.setTag(0); //初始时蛋白质值为0

        mMeatIntake = (TextView) findViewById(R.id.tv_meat);
        mMeatIntake.setOnClickListener(this);
        mMeatIntake.setTag(0); //初始时素食值为0

        mRiceType = (TextView) findViewById(R.id.tv_rice_type);
        mRiceType.setOnClickListener(this);
        mFruitType = (TextView) findViewById(R.id.tv_fruit_type);
        mFruitType.setOnClickListener(this);
        mNonMeatType = (TextView) findViewById(R.id.tv_egg_type);
        mNonMeatType.setOnClickListener(this);
        mMeatType = (TextView) findViewById(R.id.tv_meat_type);
        mMeatType.setOnClickListener(this);

        // The tip icons open fixed help dialogs whose title and text come from string resources.
        findViewById(R.id.iv_rice_tip).setOnClickListener(this);
        findViewById(R.id.iv_fruit_tip).setOnClickListener(this);
        findViewById(R.id.iv_egg_tip).setOnClickListener(this);
        findViewById(R.id.iv_meat_tip).setOnClickListener(this);

        mSignGroup = (RadioGroup) findViewById(R.id.sign);
        llUpLoadPhoto = (LinearLayout) findViewById(R.id.ll_upload_photo);
        llUpLoadPhoto.setOnClickListener(this);
        llPic = (LinearLayout) findViewById(R.id.ll_pic);
        ivPic = (ImageView) findViewById(R.id.iv_pic);
        ivPic.setOnClickListener(this);
        findViewById(R.id.iv_pic_del).setOnClickListener(this);

        BottomBar bottomBar = (BottomBar) findViewById(R.id.bottom_bar);
        bottomBar.setOnSelectedChangedListener(mSelectedChangedListener);

        // Both requests start together and may answer in either order. getCookType therefore binds
        // again once the types are known.
        getCookType();
        // 默认获取早餐的饮食
        getHistoryRecord();
    }

    /**
     * 获取历史记录
     */
    private void getHistoryRecord() {
        // Asks for the record of one day and one meal type.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("createDate", (long) mSelectDate.getTag());
            jsonObject.put("timeType", mMealType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The record loaded and the photo picked for the meal shown before are not kept for this
        // one.
        mFoodRecord = null;
        ivPic.setTag(R.id.tag_1, "");
        // Reuses a loading dialog that is still showing. Without this check, a quick change of
        // meal would replace the field and lose the only reference to the first dialog.
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            mLoadingDialog = LoadingDialog.show(this);
        }
        NuskinHttp.post(this, Url.uploadFood(), jsonObject.toString(), new HttpCallBack(this) {
            @Override
            public void onSuccess(String response) {
                // bindData2Views needs mCookType for the type names. If the types have not
                // arrived, those texts are empty until getCookType binds again.
                mFoodRecord = JSON.parseObject(response, FoodRecord.class);
                bindData2Views();
                LoadingDialog.dismiss(mLoadingDialog);
            }

        @Override
        public boolean onError(String message, int code, Exception e) {
            super.onError(message, code, e);
            LoadingDialog.dismiss(mLoadingDialog);
            // 如果服务器没有历史记录，那么会返回错误，我们默认给他一个值，不然就是一片空白
            bindDefaultData();
            return true;
        }
        });
    }

    /**
     * 获取烹饪方式
     */
    private void getCookType() {
        NuskinHttp.post(this, Url.getFoodCookType(), "", new HttpCallBack(this) {
            @Override
            public void onSuccess(String response) {
                // The reply maps cook codes to names. Sorting by key fixes the order, so with keys
                // "1", "2" and "3" the name for "1" becomes mShowTypes[0], the default type.
                mCookType = JSON.parseObject(response, new TypeReference<Map<String, String>>() {
                });
                mCookType = HelpUtils.sortMapByKey(mCookType);
                Iterator iterator = mCookType.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    Object value = entry.getValue();
                    mCookTypeList.add(value.toString());
                }

                // An empty reply leaves mShowTypes null, and then the type pickers and default
                // type texts are not set from it.
                if (mCookTypeList != null && mCookTypeList.size() > 0) {
                    mShowTypes = mCookTypeList.toArray(new String[mCookTypeList.size()]);
                }
                // Fills the type fields with the first cook type once the types are known, or
                // shows again a record that arrived before the types.
                if (mFoodRecord != null) {
                    bindData2Views();
                } else {
                    bindDefaultData();
                }
            }
        });
    }

    /**
     * Posts the record built from the views. It is reached from uploadPic when no new photo was
     * picked, or from the upload task after a successful upload; in both cases the loading dialog
     * is already showing.
     */
    private void saveRecord() {
        String param = getFoodRecordParam();
        if (TextUtils.isEmpty(param)) {
            LoadingDialog.dismiss(mLoadingDialog);
            return;
        }
        NuskinHttp.post(this, Url.updateFood(), param, new HttpCallBack(this) {
            @Override
            public boolean onError(String message, int code, Exception e) {
                super.onError(message, code, e);
                // Sets the listener back so the user can tap save again after a failure.
                mTopBar.setOnTopBarListener(InputFoodRecordActivity.this);
                LoadingDialog.dismiss(mLoadingDialog);
                return true;
            }

            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(mLoadingDialog);
                // The tip has to be parsed before showSuccess, which reads its green, red and
                // yellow parts.
                mFoodRecordTip = JSON.parseObject(response, FoodRecordTip.class);
                showSuccess();

                // 更新本地User 2表的状态
                NuskinApplication application = getNuskinApplication();
                User user = application.getCurrentUser();
                if (user != null) {
                    // Stores the meal type just saved on the cached current user.
                    user.setAlreadyEat(mMealType);
                    application.setUser(user);
                }
            }
        });
    }

    /**
     * 上传图片
     */
    private void uploadPic() {
        // This dialog is dismissed later by saveRecord's callbacks or by the upload task's failure
        // path.
        mLoadingDialog = LoadingDialog.show(this);
        String filePath = (String) ivPic.getTag(R.id.tag_1);
        // With no local file pending, the save goes ahead with the current mImageUrl, which is
        // either the loaded address or "".
        if (TextUtils.isEmpty(filePath)) {
            saveRecord();
        } else {
            mHeaderTask = getUploadHeaderTask();
            mHeaderTask.execute(filePath);
        }
    }

    /**
     * 获取上传头像任务
     *
     * @return
     */
    private UploadHeaderTask getUploadHeaderTask() {
        // Cancels any unfinished upload, so that only one task result can go on to call
        // saveRecord.
        if (mHeaderTask != null) {
            mHeaderTask.cancel(true);
            mHeaderTask = null;
        }
        mHeaderTask = new UploadHeaderTask(this);
        return mHeaderTask;
    }

    /**
     * Resets the inputs to their starting state: each amount shows the default text with its unit
     * and index 0, the sign choice is set to be, and no photo is shown. The type texts change only
     * when the cook types are known.
     */
    private void bindDefaultData() {
        mImageUrl = "";
        llUpLoadPhoto.setVisibility(View.VISIBLE);
        llPic.setVisibility(View.GONE);
        mRiceIntake.setText(Utils.plusString(getString(R.string.str_food_record_default), getString(R.string.str_food_record_unit1)));
        mFruitIntake.setText(Utils.plusString(getString(R.string.str_food_record_default), getString(R.string.str_food_record_unit1)));
        mNonMeatIntake.setText(Utils.plusString(getString(R.string.str_food_record_default), getString(R.string.str_food_record_unit1)));
        mMeatIntake.setText(Utils.plusString(getString(R.string.str_food_record_default), getString(R.string.str_food_record_unit2)));
        // Index 0 keeps the type pickers locked until the user chooses an amount.
        mRiceIntake.setTag(0);
        mFruitIntake.setTag(0);
        mNonMeatIntake.setTag(0);
        mMeatIntake.setTag(0);
        mSignGroup.check(R.id.be);

        if (mShowTypes != null && mShowTypes.length > 0) {
            mRiceType.setText(mShowTypes[0]);
            mFruitType.setText(mShowTypes[0]);
            mNonMeatType.setText(mShowTypes[0]);
            mMeatType.setText(mShowTypes[0]);
        }
    }

    /**
     * 将服务器数据显示到界面上
     */
    private void bindData2Views() {
        // Needs mFoodRecord to be set. It also overwrites the date and time tags with the record's
        // values, so a later save uses the record's time unless the user changes it.
        String formatDate = TimeUtil.format(mFoodRecord.getCreateDate(), getString(R.string.date_format));
        mSelectDate.setText(formatDate);
        mSelectDate.setTag(mFoodRecord.getCreateDate());

        String formatTime = TimeUtil.format(mFoodRecord.getRecordTime(), getString(R.string.time_format));
        mSelectTime.setText(formatTime);
        mSelectTime.setTag(mFoodRecord.getRecordTime());

        // The text comes from the formatted getter and the tag from the raw value. The tag is what
        // gets saved and what unlocks the type picker.
        mRiceIntake.setText(Utils.plusString(mFoodRecord.getFormatCorn(), getString(R.string.str_food_record_unit1)));
        mRiceIntake.setTag(mFoodRecord.getCorn());
        // mCookType.get gives null for a code that is unknown or not yet loaded, and the TextView
        // then shows empty text.
        mRiceType.setText(mCookType.get(mFoodRecord.getCornCook()));

        mFruitIntake.setText(Utils.plusString(mFoodRecord.getFormatFruit(), getString(R.string.str_food_record_unit1)));
        mFruitIntake.setTag(mFoodRecord.getFruit());
        mFruitType.setText(mCookType.get(mFoodRecord.getFruitCook()));

        mNonMeatIntake.setText(Utils.plusString(mFoodRecord.getFormatNonMeat(), getString(R.string.str_food_record_unit1)));
        mNonMeatIntake.setTag(mFoodRecord.getNonMeat());
        mNonMeatType.setText(mCookType.get(mFoodRecord.getNonMeatCook()));

        mMeatIntake.setText(Utils.plusString(mFoodRecord.getFormatMeat(), getString(R.string.str_food_record_unit2)));
        mMeatIntake.setTag(mFoodRecord.getMeat());
        mMeatType.setText(mCookType.get(mFoodRecord.getMeatCook()));

        mSignGroup.check(mFoodRecord.getIsSigned() ? R.id.be : R.id.deny);

        // A stored image is shown in the preview and kept in mImageUrl, so a save with no new
        // photo sends it again.
        if (!TextUtils.isEmpty(mFoodRecord.getImgUrl())) {
            mImageUrl = mFoodRecord.getImgUrl();
            llUpLoadPhoto.setVisibility(View.GONE);
            llPic.setVisibility(View.VISIBLE);
            Glide.with(this).load(mImageUrl).into(ivPic);
        } else {
            mImageUrl = "";
            llUpLoadPhoto.setVisibility(View.VISIBLE);
            llPic.setVisibility(View.GONE);
        }
    }

    private void showSuccess() {
        // Passes the green, red and yellow parts of the reply as the advice dialog's first, second
        // and third title and content pairs.
        showAdviceDialog(mFoodRecordTip.getGreen().getTitle(),
                mFoodRecordTip.getGreen().getRate(),
                mFoodRecordTip.getRed().getTitle(),
                mFoodRecordTip.getRed().getRate(),
                mFoodRecordTip.getYellow().getTitle(),
                mFoodRecordTip.getYellow().getRate());
    }

    /////////////////////////////////////////Callback///////////////////////////////////////////

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_date:
                // Falls back to the current date when the field has no tag.
                Object tag = mSelectDate.getTag();
                long currentDate;
                if (tag == null)
                    currentDate = TimeUtil.getCurrentDate();
                else currentDate = (long) tag;           //初始化日历容器为当前日期
                DateTimePickerDialog pickerDialog = new DateTimePickerDialog(this);
                pickerDialog.setDate(currentDate);
                // Keeps the starting day so the listener can compare the picked day against it.
                final long tagTime = currentDate;
                pickerDialog.setSelectDateListener(new DateTimePickerDialog.OnSelectDateListener() {
                    @Override
                    public void onSelected(String formatter, long date) {
                        // A time later than now is refused with a message, and the current day and
                        // record stay as they are.
                        if (date > System.currentTimeMillis()) {
                            dialog(R.string.str_food_record_correct_time);
                        } else {
                            // Reloads only when TimeUtil.removeDms gives different values for the
                            // old and the new date; otherwise the views and the loaded record are
                            // left alone.
                            if (TimeUtil.removeDms(tagTime) != TimeUtil.removeDms(date)) {
                                Log.i(TAG, "onSelected: time is same");
                                mSelectDate.setText(formatter);
                                mSelectDate.setTag(date);
                                getHistoryRecord();
                            }
                        }
                    }
                });
                pickerDialog.show();
                break;
            case R.id.select_time:
                pickerDialog = new DateTimePickerDialog(this, DateTimePicker.TYPE_TIME);
                pickerDialog.setTitle(R.string.select_time);
                // The cast relies on the tag that initViews or bindData2Views set.
                pickerDialog.setDate((long) mSelectTime.getTag());
                pickerDialog.setSelectDateListener(new DateTimePickerDialog.OnSelectDateListener() {
                    @Override
                    public void onSelected(String formatter, long date) {
                        mSelectTime.setText(TimeUtil.format(date, getString(R.string.time_format)));
                        mSelectTime.setTag(date);
                    }
                });
                pickerDialog.show();
                break;
            case R.id.tv_rice:
                showParamsDialog(FOOD_INTAKE, mRiceIntake, UNIT1);
                break;
            case R.id.tv_rice_type:
                // The type picker opens only after a nonzero amount has been chosen; while the
                // amount is 0, the click does nothing.
                int rice = (int) mRiceIntake.getTag();
                if (rice != 0)
                    showParamsDialog(mShowTypes, mRiceType, UNIT_NULL);
                break;
            case R.id.tv_fruit:
                showParamsDialog(FOOD_INTAKE, mFruitIntake, UNIT1);
                break;
            case R.id.tv_fruit_type:
                int fruit = (int) mFruitIntake.getTag();
                if (fruit != 0)
                    showParamsDialog(mShowTypes, mFruitType, UNIT_NULL);
                break;
            case R.id.tv_egg:
                showParamsDialog(FOOD_INTAKE, mNonMeatIntake, UNIT1);
                break;
            case R.id.tv_egg_type:
                int egg = (int) mNonMeatIntake.getTag();
                if (egg != 0)
                    showParamsDialog(mShowTypes, mNonMeatType, UNIT_NULL);
                break;
            case R.id.tv_meat:
                showParamsDialog(FOOD_INTAKE, mMeatIntake, UNIT2);
                break;
            case R.id.tv_meat_type:
                int meat = (int) mMeatIntake.getTag();
                if (meat != 0)
                    showParamsDialog(mShowTypes, mMeatType, UNIT_NULL);
                break;
            case R.id.iv_rice_tip:
                showTipDialog(getString(R.string.str_food_record_tip_dialog_rice),
                        getString(R.string.str_food_record_tip_dialog_rice_value));
                break;
            case R.id.iv_fruit_tip:
                showTipDialog(getString(R.string.str_food_record_tip_dialog_fruit),
                        getString(R.string.str_food_record_tip_dialog_fruit_value));
                break;
            case R.id.iv_egg_tip:
                showTipDialog(getString(R.string.str_food_record_tip_dialog_egg),
                        getString(R.string.str_food_record_tip_dialog_egg_value));
                break;
            case R.id.iv_meat_tip:
                showTipDialog(getString(R.string.str_food_record_tip_dialog_meat),
                        getString(R.string.str_food_record_tip_dialog_meat_value));
                break;
            case R.id.ll_upload_photo:
                mSelectPhotoUtils.select(0, 1, 1);
                break;
            case R.id.iv_pic:
                // The preview prefers the server address and falls back to the local file path.
                // When both are empty, urls stays null and is passed on as null.
                String[] urls = null;
                if (!TextUtils.isEmpty(mImageUrl)) {
                    urls = new String[]{mImageUrl};
                } else if (!TextUtils.isEmpty(ivPic.getTag(R.id.tag_1).toString())) {
                    urls = new String[]{ivPic.getTag(R.id.tag_1).toString()};
                }
                Intent intent = new Intent(this, ShowPhotoActivity.class);
                intent.putExtra("photo_url", urls);
                intent.putExtra("photo_position", 0);
                startActivity(intent);
                break;
            case R.id.iv_pic_del:
                // Clearing both the path and the address makes the next save send imgUrl as "".
                llUpLoadPhoto.setVisibility(View.VISIBLE);
                llPic.setVisibility(View.GONE);
                ivPic.setTag(R.id.tag_1, "");
                mImageUrl = "";
                break;
            default:
                break;
        }
    }

    /**
     * 获取饮食录入的参数
     *
     * @return
     */
    private String getFoodRecordParam() {
        // Builds the save body entirely from view state, mCookType, mImageUrl and mMealType.
        JSONObject jsonObject = new JSONObject();
        try {
            // Adds the time of day to the chosen day. For a time tag at 08:30, getTime returns
            // 30,600,000, which is added to TimeUtil.removeDms of the date tag.
            long format = TimeUtil.removeDms(((long) mSelectDate.getTag())) + getTime((long) mSelectTime.getTag());
            jsonObject.put("createDate", format);
            // Each amount is sent as its FOOD_INTAKE index held in the tag; for example, "1.5" is
            // sent as 3.
            jsonObject.put("corn", mRiceIntake.getTag());
            // Converts the shown cook type name back to its code. The lookup depends on mCookType
            // having loaded.
            jsonObject.put("cornCook", HelpUtils.getKeyByValue(mRiceType.getText().toString().trim(), mCookType));
            jsonObject.put("fruit", mFruitIntake.getTag());
            jsonObject.put("fruitCook", HelpUtils.getKeyByValue(mFruitType.getText().toString().trim(), mCookType));
            jsonObject.put("nonMeat", mNonMeatIntake.getTag());
            jsonObject.put("nonMeatCook", HelpUtils.getKeyByValue(mNonMeatType.getText().toString().trim(), mCookType));
            jsonObject.put("meat", mMeatIntake.getTag());
            jsonObject.put("meatCook", HelpUtils.getKeyByValue(mMeatType.getText().toString().trim(), mCookType));
            String imageUrl = mImageUrl;
            if (!TextUtils.isEmpty(imageUrl)) {
                if (imageUrl.contains("/")) {
                    // Only the part after the last "/" is sent. For example, "a/b/c.jpg" becomes
                    // "c.jpg". mImageUrl keeps the full address for the preview.
                    imageUrl = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
                }
            }
            jsonObject.put("isSigned", mSignGroup.getCheckedRadioButtonId() == R.id.be ? 1 : 0);
            jsonObject.put("imgUrl", imageUrl);
            jsonObject.put("timeType", mMealType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * 显示选择框
     *
     * @param arrays     选择的数组
     * @param view       指定一个TextView
     * @param isShowUnit 单位类型
     */
    private void showParamsDialog(final String[] arrays, final TextView view, final String isShowUnit) {
        // Shows a list at the bottom of the screen. On a pick, the chosen index goes into the
        // view's tag and the chosen text, with any unit, goes into its text.
        new BaseDialog.Builder(this, R.style.Dialog_Bottom_NewLine)
                .setItems(arrays, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking "2.5" (index 5) stores 5, and picking "3+" (index 7) stores 8.
                        // This also runs for cook type lists, whose tags this activity never
                        // reads.
                        view.setTag(which == 7 ? 8 : which);
                        if (isShowUnit.equals(UNIT1)) {
                            view.setText(Utils.plusString(arrays[which], getString(R.string.str_food_record_unit1)));
                        } else if (isShowUnit.equals(UNIT2)) {
                            view.setText(Utils.plusString(arrays[which], getString(R.string.str_food_record_unit2)));
                        } else {
                            view.setText(arrays[which]);
                        }
                    }
                })
                .isShowFromBottom(true)
                .create().show();
    }

    private void showTipDialog(String title, String message) {
        FoodRecordTipDialog dialog = new FoodRecordTipDialog(this, title, message);
        dialog.show();
    }

    private void showAdviceDialog(String title_1, String content_1, String title_2, String content_2,
                                  String title_3, String content_3) {
        // Uses the first character of each amount text: "2.5" gives "2", "0.5" gives "0" and "3+"
        // gives "3". The third level comes from the non-meat field and the fourth from the meat
        // field.
        String riceLevel = mRiceIntake.getText().toString().trim().substring(0, 1);
        String fruitLevel = mFruitIntake.getText().toString().trim().substring(0, 1);
        String meatLevel = mNonMeatIntake.getText().toString().trim().substring(0, 1);
        String veLevel = mMeatIntake.getText().toString().trim().substring(0, 1);

        // Compares only the whole-number first digit, so a fruit amount of "1.5" gives 1 and
        // false, while "2" gives true.
        boolean isFruitGreaterThanOne = Integer.parseInt(fruitLevel) > 1;
        FoodRecordAdviceDialog dialog = new FoodRecordAdviceDialog(this,
                riceLevel,
                fruitLevel,
                meatLevel,
                veLevel, title_1, content_1, title_2, content_2, title_3, content_3,
                isFruitGreaterThanOne);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the photo helper, which reports a picked file through
        // mSelectPhotoCallBack.
        mSelectPhotoUtils.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission results so the photo helper can continue the pick after the user
        // answers.
        mSelectPhotoUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Stores the picked file's local path and shows it at once. mImageUrl is only replaced once
     * the upload in UploadHeaderTask succeeds.
     */
    private SelectPhotoUtils.CallBack mSelectPhotoCallBack = new SelectPhotoUtils.CallBack() {
        @Override
        public void onResult(String filePath) {
            llUpLoadPhoto.setVisibility(View.GONE);
            llPic.setVisibility(View.VISIBLE);
            ivPic.setTag(R.id.tag_1, filePath);
            Glide.with(InputFoodRecordActivity.this).load(filePath).into(ivPic);
        }
    };

    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        // Removing the listener blocks repeated save taps while the upload and save run. The error
        // paths of saveRecord and UploadHeaderTask put it back.
        mTopBar.setOnTopBarListener(null);
        // uploadPic decides whether to upload a new photo first or to save straight away.
        uploadPic();
    }

    private BottomBar.OnSelectedChangedListener mSelectedChangedListener = new BottomBar.OnSelectedChangedListener() {
        @Override
        public void onSelectedChanged(ViewGroup viewGroup, @IdRes int selectedViewId, int selectedIndex) {
            // Any other id leaves the meal type and the views unchanged.
            switch (selectedViewId) {
                case R.id.tv_breakfast:
                    mMealType = 1;
                    getHistoryRecord();
                    break;
                case R.id.tv_launch:
                    mMealType = 2;
                    getHistoryRecord();
                    break;
                case R.id.tv_dinner:
                    mMealType = 3;
                    getHistoryRecord();
                    break;
            }
        }
    };

    /**
     * Returns only the hour and minute of the given instant, in milliseconds, using the default
     * Calendar time zone. For example, 08:30:45.500 gives 8 × 3,600,000 + 30 × 60,000 =
     * 30,600,000, and the seconds are dropped.
     */
    private long getTime(long mills) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mills);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        long format = hour * 60 * 60 * 1000L;
        return format + minute * 60 * 1000L;
    }

    /**
     * Uploads the picked file and receives the photo's address as its result string, which is
     * empty on failure.
     */
    private class UploadHeaderTask extends UploadHeader {

        public UploadHeaderTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // When the upload fails, the record is not saved: the dialog is closed, a failure
            // message is shown and the save button is enabled again.
            if (TextUtils.isEmpty(s)) {
                LoadingDialog.dismiss(mLoadingDialog);
                dialog(R.string.str_food_record_upload_pic_fail);
                mTopBar.setOnTopBarListener(InputFoodRecordActivity.this);
                return;
            }

            // 得到图片的地址
            mImageUrl = s;
            // saveRecord then sends the last path part of this address as imgUrl.
            saveRecord();
        }
    }
}
