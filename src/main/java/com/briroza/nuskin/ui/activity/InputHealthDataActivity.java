/*
 * Lets the user enter body measurements for a chosen date and save them to the server. On
 * creation, and whenever a past date is picked, getData fetches the record for that time and fills
 * the nine measurement fields, or clears them when the request fails or holds no indicators. Each
 * field is range-checked when it loses focus, and the focused field is remembered so getParam can
 * check it again before building the JSON body, in which weight and fat ratio are required. After
 * a save the weight is stored in preferences under key_current_weight, which
 * InputSportRecordActivity reads back as its current weight.
 */
package com.briroza.nuskin.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.TimeUtil;
import com.briroza.common.utils.Utils;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.BodyIndicators;
import com.briroza.nuskin.model.HistoryData;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.widget.PersonInfoItem;
import com.briroza.nuskin.ui.widget.pickview.DateTimePickerDialog;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import org.json.JSONException;
import org.json.JSONObject;

public class InputHealthDataActivity extends NuskinActivity implements View.OnClickListener {
    private static final String TAG =InputHealthDataActivity.class.getSimpleName();
    private PersonInfoItem mDate;
    private PersonInfoItem mCurrentWeight;
    private PersonInfoItem mFatRatio;
    private PersonInfoItem mOrgans;
    private PersonInfoItem mBoneRatio;
    private PersonInfoItem mMuscleRaito;
    private PersonInfoItem mMetabolic;
    private PersonInfoItem mBmi;
    private PersonInfoItem mBodyWater;
    private PersonInfoItem mBodyAge;
    private LoadingDialog mLoadingDialog;
    /**
     * Item whose input last gained focus; only the focus listener assigns it, so it stays set
     * after focus leaves.
     */
    private PersonInfoItem mCurrenForceItem;

    /**
     * The focused view's parent is cast to PersonInfoItem, so this listener must be attached to a
     * direct child of that item. Gaining focus records the item; losing it validates the value,
     * which may show an error dialog, and the result is ignored here.
     */
    private View.OnFocusChangeListener mFocusChangeListener =new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            PersonInfoItem item=(PersonInfoItem)view.getParent();
            if(b) mCurrenForceItem=item;
            else isInputIegally(item);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_health_data);
        getData(System.currentTimeMillis());
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar =(TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);

        mDate = (PersonInfoItem) findViewById(R.id.select_date);
        // The tag holds the selected time in milliseconds as a Long; the date picker and getParam
        // cast it back, so it must stay a Long.
        mDate.setTag(System.currentTimeMillis());
        mDate.setInputText(getCurrentTime());
        mDate.setInputListener(this);

        mCurrentWeight =(PersonInfoItem) findViewById(R.id.weight);
        mCurrentWeight.setFocusChangeListener(mFocusChangeListener);
        mFatRatio=(PersonInfoItem) findViewById(R.id.fat_rate);
        mFatRatio.setFocusChangeListener(mFocusChangeListener);
        mOrgans=(PersonInfoItem) findViewById(R.id.organs);
        mOrgans .setFocusChangeListener(mFocusChangeListener);
        mBoneRatio=(PersonInfoItem) findViewById(R.id.bone_rate);
        mBoneRatio .setFocusChangeListener(mFocusChangeListener);
        mMuscleRaito=(PersonInfoItem) findViewById(R.id.muscle_rate);
        mMuscleRaito.setFocusChangeListener(mFocusChangeListener);
        mMetabolic=(PersonInfoItem) findViewById(R.id.metabolic);
        mMetabolic. setFocusChangeListener(mFocusChangeListener);
        mBmi=(PersonInfoItem) findViewById(R.id.bmi);
        mBmi. setFocusChangeListener(mFocusChangeListener);
        mBodyWater=(PersonInfoItem) findViewById(R.id.water);
        mBodyWater.setFocusChangeListener(mFocusChangeListener);
        mBodyAge=(PersonInfoItem) findViewById(R.id.body_age);
        mBodyAge.setFocusChangeListener(mFocusChangeListener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.person_item_input:
                final DateTimePickerDialog dialog = new DateTimePickerDialog(this);
                // The picker opens at the currently selected time.
                dialog.setDate(((Long)mDate.getTag()));
                dialog.setSelectDateListener(new DateTimePickerDialog.OnSelectDateListener() {

                    @Override
                    public void onSelected(String date, long millions) {
                        // A future time is rejected and the previous date and tag are kept;
                        // otherwise the text and tag are updated and that day's record is reloaded
                        // into the fields.
                        if(millions>System.currentTimeMillis()) dialog(R.string.please_not_record_future_data);
                        else{
                            mDate.setInputText(date);
                            mDate.setTag(millions);
                            getData(millions);
                        }

                    }
                });
                dialog.show();
                break;
        }
    }

    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        // Focus is moved to the date item before building the body; getParam still re-validates
        // the last focused field itself.
        mDate.getFocus();
        String param = getParam();
        // getParam returns null after showing a dialog when a check fails, so nothing is posted.
        if (TextUtils.isEmpty(param)) return;
        mLoadingDialog = LoadingDialog.show(this);
        NuskinHttp.post(this, Url.getSaveRecord(), param, new HttpCallBack(this) {
            @Override
            public boolean onError(String msg, int flag, Exception e) {
                LoadingDialog.dismiss(mLoadingDialog);
                return super.onError(msg, flag, e);
            }

            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(mLoadingDialog);
                // Marks the home screen for refresh and stores the weight text exactly as typed,
                // before showing the success dialog.
                saveBoolean("home_info_need_refresh",true);
                saveString("key_current_weight",mCurrentWeight.getInputText());
                showSuccess();
            }
        });
    }

    private void showSuccess() {
        new BaseDialog.Builder(this)
                .setMessage(R.string.record_success)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming the success dialog opens MainActivity and finishes this
                        // screen.
                        Intent intent =new Intent(InputHealthDataActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .create()
                .show();
    }

    private String getParam() {
        // Re-checks the last focused field; an out-of-range value has already shown its dialog and
        // stops the save.
        if (mCurrenForceItem!=null) {
            if (!isInputIegally(mCurrenForceItem)) return null;
        }
        JSONObject object = new JSONObject();
        long weightTime;
        try {
            // The tag is unboxed from Long; a value of 0 asks the user to pick a date.
            weightTime= (long) mDate.getTag();
            if (weightTime==0) {
                dialog(R.string.please_select_date);
                return null;
            }
            object.put("weighingDate", weightTime);
            String weight = mCurrentWeight.getInputText();
            if (TextUtils.isEmpty(weight)) {

                dialog(R.string.please_input_current_weight);
                return null;
            } else object.put("currentWeight", weight);
            String ratio = mFatRatio.getInputText();
            if (TextUtils.isEmpty(ratio)) {

                dialog(R.string.please_input_fat_ratio);
                return null;
            } else {
                object.put("fatRatio", ratio);
            }
            // Lactone is sent as the organs value scaled by getOrgans; the remaining fields go as
            // raw text and may be empty, and isAuto is always 1.
            object.put("lactone", getOrgans());
            object.put("skeletalRatio",mBoneRatio.getInputText());
            object.put("muscleRatio",mMuscleRaito.getInputText());
            object.put("metabolism",mMetabolic.getInputText() );
            object.put("bmi", mBmi.getInputText());
            object.put("moisture", mBodyWater.getInputText());
            object.put("bodyAge", mBodyAge.getInputText());
            object.put("isAuto", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
    private String getCurrentTime() {
        return TimeUtil.format(System.currentTimeMillis(), getString(R.string.date_format));
    }

    /**
     * An empty field gives "0"; otherwise the value is multiplied by 10 and truncated to int, e.g.
     * "2.5" gives "25" and "1.25" gives "12".
     */
    private String getOrgans() {
        String s= mOrgans.getInputText();
        if (TextUtils.isEmpty(s)) return "0";

        return String.valueOf(((int) (Double.valueOf(s)* 10f)));
    }

    /**
     * Returns true for an empty field or an id without a range. Otherwise the text is parsed as a
     * float and the field id selects the min, max and message from integer and string resources.
     */
    private boolean isInputIegally(PersonInfoItem item) {
        String s=item.getInputText();
        if (TextUtils.isEmpty(s)) {
           Log.i(TAG,"not input");
           return true;
        }
        int min,max,errorString;
        int id=item.getId();
        float f=Float.valueOf(s);
        switch (id){
            case R.id.weight:
                min=getResources().getInteger(R.integer.weight_min);
                max=getResources().getInteger(R.integer.weight_max);
                errorString=R.string.weight_range_error;
                break;
            case R.id.fat_rate:
                min=getResources().getInteger(R.integer.fat_ratio_min);
                max=getResources().getInteger(R.integer.fat_ratio_max);
                errorString=R.string.fat_rate_range_error;
                break;
            case R.id.organs:
                min=getResources().getInteger(R.integer.lactone_min);
                max=getResources().getInteger(R.integer.lactone_max);
                errorString=R.string.lactone_range_error;
                break;
            case R.id.bone_rate:
                min=getResources().getInteger(R.integer.bone_min);
                max=getResources().getInteger(R.integer.bone_max);
                errorString=R.string.bone_rate_range_error;
                break;
            case R.id.muscle_rate:
                min=getResources().getInteger(R.integer.muscle_min);
                max=getResources().getInteger(R.integer.muscle_max);
                errorString=R.string.muscle_rate_range_error;
                break;
            case R.id.metabolic:
                min=getResources().getInteger(R.integer.kcal_min);
                max=getResources().getInteger(R.integer.kcal_max);
                errorString=R.string.kcal_range_error;
                break;
            case R.id.bmi:
                min=getResources().getInteger(R.integer.bmi_min);
                max=getResources().getInteger(R.integer.bmi_max);
                errorString=R.string.bmi_range_error;
                break;
            case R.id.water:
                min=getResources().getInteger(R.integer.body_water_min);
                max=getResources().getInteger(R.integer.body_water_max);
                errorString=R.string.body_water_range_error;
                break;
            case R.id.body_age:
                min=getResources().getInteger(R.integer.body_age_min);
                max=getResources().getInteger(R.integer.body_age_max);
                errorString=R.string.body_age_range_error;
                break;
            default:
                return true;
        }
        // The range excludes min and includes max: with min 30 and max 200, 30 fails while 30.5
        // and 200 pass, and 200.1 fails.
        if(f<=min||f>max){
            showErrorDialog(item,errorString,min,max);
            return false;
        }
        //豆奶粉 必须是0.5倍数，
        if (id==R.id.organs) {
            if(f%.5!=0||s.indexOf(".")==0){
                showOrgansDialog(item);
                return false;
            }
        }
        return true;
    }

    /**
     * The dialog cannot be cancelled; confirming clears the field and gives it focus again so a
     * new value must be typed.
     */
    private void showOrgansDialog(final PersonInfoItem item){
        BaseDialog.Builder builder=new BaseDialog.Builder(this);
        builder.setMessage(R.string.lactone_range_error_2);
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

    /**
     * The error string is formatted with min and max as its arguments, then shown with the same
     * clear-and-refocus confirmation as the organs dialog.
     */
    private void showErrorDialog(final PersonInfoItem item, int errorString, int min, int max) {


        String msg=getString(errorString,min,max);
        BaseDialog.Builder builder=new BaseDialog.Builder(this);
        builder.setMessage(msg);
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

    /**
     * Shows loading and requests the record at the given time; an error clears all fields so
     * values from another date do not remain, and success parses the response into HistoryData.
     */
    private void getData(long time) {
        mLoadingDialog = LoadingDialog.show(this);
        NuskinHttp.get(this, getParam(time), new HttpCallBack(this) {
            @Override
            public boolean onError(String msg, int flag, Exception e) {
                LoadingDialog.dismiss(mLoadingDialog);
                clearData();
                return super.onError(msg, flag, e);
            }

            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(mLoadingDialog);
                HistoryData historyData = JSON.parseObject(response,HistoryData.class);
                setData(historyData);
            }
        });
    }

    /**
     * The history URL gets "?seachTime=" plus the milliseconds appended, e.g. time 1000 adds
     * "?seachTime=1000".
     */
    private String getParam(long time) {
        return Utils.plusString(new String[]{Url.getHistoryData(), "?seachTime="+time});
    }

    private void setData(HistoryData historyData) {
        BodyIndicators bodyIndicators = historyData.getBodyIndicators();
        // A record without body indicators clears the fields instead of keeping the previous
        // date's values.
        if(bodyIndicators==null) {
            Log.i(TAG,"setData: bodyIndicators is null");
            clearData();
            return;
        }
        mCurrentWeight.setInputText(bodyIndicators.getCurrentWeightString());
        mFatRatio.setInputText(bodyIndicators.getFatRatioString());
        mOrgans.setInputText(bodyIndicators.getFormatLactoneString());
        mBoneRatio.setInputText(bodyIndicators.getSkeletalRatioString());
        mMuscleRaito.setInputText(bodyIndicators.getMuscleRatioString());
        mMetabolic.setInputText(bodyIndicators.getMetabolism());
        mBmi.setInputText(bodyIndicators.getBmiString());
        mBodyWater.setInputText(bodyIndicators.getMoistureString());
        // Body age is numeric in the model and converted to text here.
        mBodyAge.setInputText(String.valueOf(bodyIndicators.getBodyAge()));
    }

    /**
     * Empties all nine measurement fields; the selected date is left unchanged.
     */
    private void clearData() {
        mCurrentWeight.setInputText("");
        mFatRatio.setInputText("");
        mOrgans.setInputText("");
        mBoneRatio.setInputText("");
        mMuscleRaito.setInputText("");
        mMetabolic.setInputText("");
        mBmi.setInputText("");
        mBodyWater.setInputText("");
        mBodyAge.setInputText("");

    }
}
