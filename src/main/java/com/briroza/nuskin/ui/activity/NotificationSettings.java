/*
 * Edits meal reminder settings: an on/off switch plus breakfast, lunch and dinner times. Each time
 * field keeps its chosen moment as a Long tag in epoch milliseconds, which the picker updates and
 * the save reads back. On create, the settings cached under key_food_reminder_cache are shown
 * first; then the server copy is fetched and, on success, cached and shown. Saving posts the
 * settings and rewrites the same cache key. When food reminders are enabled in
 * NotificationManager, it also starts or stops the local reminders, and then it closes the screen.
 */
package com.briroza.nuskin.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.TimeUtil;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.NotificationManager;
import com.briroza.nuskin.model.FoodReminder;
import com.briroza.nuskin.model.exchanged.FoodReminderMaker;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.widget.SwitchPreference;
import com.briroza.nuskin.ui.widget.TipEditText;
import com.briroza.nuskin.ui.widget.pickview.DateTimePicker;
import com.briroza.nuskin.ui.widget.pickview.DateTimePickerDialog;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.Calendar;

public class NotificationSettings extends NuskinActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "NotificationSettings";

    private TipEditText mBreakfast;
    private TipEditText mLunch;
    private TipEditText mDinner;
    private LoadingDialog mLoadingDialog;
    private SwitchPreference mPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);
        updateUIbyCache();
        getDeatil();
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);

        mPreference = (SwitchPreference) findViewById(R.id.notify_switch);
        mPreference.setOnCheckedChangeListener(this);

        // Each field starts at today's 9:00, 12:00 or 18:00, so its tag holds a Long before any
        // cache or server data replaces it. onClick and onRightClick cast these tags without a
        // null check.
        long defaultBreakfast = getDefaultBreakfastTime();
        String breakfast = TimeUtil.format(defaultBreakfast, getString(R.string.time_format));
        mBreakfast = (TipEditText) findViewById(R.id.breakfast);
        mBreakfast.setOnClickListener(this);
        mBreakfast.setTag(defaultBreakfast);
        mBreakfast.setInputText(breakfast);

        long defaultLunch = getDefaultLunchTime();
        String lunch = TimeUtil.format(defaultLunch, getString(R.string.time_format));
        mLunch = (TipEditText) findViewById(R.id.launch);
        mLunch.setOnClickListener(this);
        mLunch.setTag(defaultLunch);
        mLunch.setInputText(lunch);

        long defaultDinner = getDefaultDinnerTime();
        String dinner = TimeUtil.format(defaultDinner, getString(R.string.time_format));
        mDinner = (TipEditText) findViewById(R.id.dinner);
        mDinner.setOnClickListener(this);
        mDinner.setTag(defaultDinner);
        mDinner.setInputText(dinner);
    }

    @Override
    public void onClick(final View v) {
        // Every one of the three ids seeds the picker with that field's current tag. The listener
        // captures v, so the chosen time is written back to whichever field was tapped, both as
        // HH:mm text and as the new tag.
        DateTimePickerDialog timePickerDialog = new DateTimePickerDialog(NotificationSettings.this, DateTimePicker.TYPE_TIME);
        switch (v.getId()) {
            case R.id.breakfast:
                timePickerDialog.setDate((Long) v.getTag());
                break;
            case R.id.launch:
                timePickerDialog.setDate((Long) v.getTag());
                break;
            case R.id.dinner:
                timePickerDialog.setDate((Long) v.getTag());
                break;
        }
        timePickerDialog.setSelectDateListener(new DateTimePickerDialog.OnSelectDateListener() {
            @Override
            public void onSelected(String value, long time) {
                TipEditText editText = (TipEditText) v;
                editText.setInputText(TimeUtil.format(time, "HH:mm"));
                editText.setTag(time);
            }
        });
        timePickerDialog.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Hiding the rows does not clear their tags, so a save with the switch off still sends the
        // last chosen times.
        if (isChecked) {
            mBreakfast.setVisibility(View.VISIBLE);
            mLunch.setVisibility(View.VISIBLE);
            mDinner.setVisibility(View.VISIBLE);
        } else {
            mBreakfast.setVisibility(View.GONE);
            mLunch.setVisibility(View.GONE);
            mDinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        final FoodReminder reminder = new FoodReminder();
        // The server flag is inverted: a checked switch (reminders on) sends 0 and an unchecked
        // one sends 1. updateUI maps it back the same way.
        reminder.isClose = mPreference.isChecked() ? 0 : 1;
        reminder.breakfastTime = (Long) mBreakfast.getTag();
        reminder.lunchTime = (Long) mLunch.getTag();
        reminder.dinnerTime = (Long) mDinner.getTag();

        mLoadingDialog = LoadingDialog.show(NotificationSettings.this);
        NuskinHttp.post(NotificationSettings.this, Url.setNotifyInfo(), JSON.toJSONString(reminder), new HttpCallBack(NotificationSettings.this) {
            @Override
            public boolean onError(String error, int code, Exception e) {
                LoadingDialog.dismiss(mLoadingDialog);
                return super.onError(error, code, e);
            }

            @Override
            public void onSuccess(String content) {
                LoadingDialog.dismiss(mLoadingDialog);

                //获取配饮时间本地提醒管理器
                NotificationManager manager = NotificationManager.getInstance(NotificationSettings.this);
                // The cache receives a wrapper with only modulePushSetting set. This is the shape
                // getDeatil caches from the server, so updateUIbyCache can read either.
                FoodReminderMaker maker = new FoodReminderMaker();
                maker.modulePushSetting = reminder;
                saveString("key_food_reminder_cache", JSON.toJSONString(maker));
                // Local reminders are changed only when NotificationManager reports food reminders
                // as enabled. Otherwise the settings are still posted and cached, but no reminder
                // is started or stopped.
                if (NotificationManager.isFoodReminderEnable()) {
                    if (mPreference.isChecked()) {
                        manager.startFoodReminder((Long) mBreakfast.getTag()
                                , (Long) mLunch.getTag()
                                , (Long) mDinner.getTag());
                    } else {
                        manager.stopFoodReminder();
                    }
                }

                finish();
            }
        });
    }

    private void getDeatil() {
        mLoadingDialog = LoadingDialog.show(NotificationSettings.this);
        NuskinHttp.post(Url.getNotifyInfo(), "", new HttpCallBack(this) {
            @Override
            public boolean onError(String error, int code, Exception e) {
                // With no cache, the failure is shown as a dialog whose confirm button calls
                // getDeatil again. With a cache, the values updateUIbyCache already displayed stay
                // on screen and no dialog appears.
                String cacheContent = mSharedPreferences.getString("key_food_reminder_cache", null);
                if (TextUtils.isEmpty(cacheContent)) {
                    new BaseDialog.Builder(NotificationSettings.this)
                            .setMessage(R.string.food_reminder_get_failed)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getDeatil();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create().show();
                }
                LoadingDialog.dismiss(mLoadingDialog);
                // Returns true without calling super.onError, unlike the other callbacks in this
                // file.
                return true;
            }

            @Override
            public void onSuccess(String content) {
                LoadingDialog.dismiss(mLoadingDialog);
                // The response is cached as received, in the same FoodReminderMaker shape that
                // updateUIbyCache parses on the next start.
                saveString("key_food_reminder_cache", content);
                FoodReminderMaker maker = JSON.parseObject(content, FoodReminderMaker.class);
                updateUI(maker.getModulePushSetting());
            }
        });
    }

    /**
     * Runs from onCreate after setContentView and dereferences the view fields, so it relies on
     * initViews having bound them by then.
     */
    private void updateUIbyCache() {
        String cacheContent = mSharedPreferences.getString("key_food_reminder_cache", null);
        if (TextUtils.isEmpty(cacheContent)) {
            Log.i(TAG, "updateUIbyCache: no cache");
            return;
        }
        FoodReminderMaker maker = JSON.parseObject(cacheContent, FoodReminderMaker.class);
        updateUI(maker.getModulePushSetting());
    }

    /**
     * Sets each field's text and tag together, so the displayed time and the value sent on save
     * stay in step.
     */
    private void updateUI(FoodReminder reminder) {
        mPreference.setChecked(reminder.isClose == 0);
        mBreakfast.setInputText(reminder.getFormatBreakfastTime(this));
        mBreakfast.setTag(reminder.getBreakfastTime());
        mLunch.setInputText(reminder.getFormatLunchTime(this));
        mLunch.setTag(reminder.getLunchTime());
        mDinner.setInputText(reminder.getFormatDinnerTime(this));
        mDinner.setTag(reminder.getDinnerTime());
    }

    /**
     * Calendar.getInstance starts from the current moment and only hour and minute are set, so
     * seconds and milliseconds carry over. For example, a call at 14:37:22.500 returns today at
     * 09:00:22.500.
     */
    private long getDefaultBreakfastTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTimeInMillis();
    }

    private long getDefaultLunchTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Like the other defaults, this takes today's date, so the date part of each default depends
     * on when the screen was opened.
     */
    private long getDefaultDinnerTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 18);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTimeInMillis();
    }
}
