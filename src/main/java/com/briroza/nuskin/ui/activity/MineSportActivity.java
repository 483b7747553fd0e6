/*
 * Shows the user's step, sleep and exercise summary together with per-activity records, fetched
 * from the sport-info endpoint. onResume fetches the data and registers a wristband callback, and
 * onPause removes that callback, so sync events are only handled while the screen is in front.
 * When a sync ends, the callback fetches the data again and stops the sliding sync bar; while a
 * sync runs, the bar moves across the screen in a loop. mSyncAnimator is the only marker of a
 * running animation, and startAnimation and stopAnimation keep it consistent. The advisory button
 * reads a cached category JSON from shared preferences and opens the advisory list for it.
 */
package com.briroza.nuskin.ui.activity;

import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.Utils;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.AdvisoryManager;
import com.briroza.nuskin.manager.WristbandManager;
import com.briroza.nuskin.model.AdvisoryCate;
import com.briroza.nuskin.model.MineSport;
import com.briroza.nuskin.model.Sport;
import com.briroza.nuskin.model.exchanged.MineSportInfoMaker;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.SportRecordAdapter;
import com.briroza.nuskin.ui.widget.MineSportInfo;
import com.briroza.nuskin.ui.widget.SportCircle;
import com.briroza.nuskin.util.factory.SportFactory;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.ArrayList;
import java.util.List;

public class MineSportActivity extends NuskinActivity implements View.OnClickListener {

    private static final String TAG = "MineSportActivity";
    private WristbandManager mWristbandManager;
    private SportCircle mSportCircle;
    private MineSportInfo mStepInfo;
    private MineSportInfo mSleepLightInfo;
    private MineSportInfo mSleepDeepInfo;
    private SportRecordAdapter mAdapter;
    private LoadingDialog mLoadingDialog;
    /**
     * Non-null only while the sync animation runs; startAnimation uses it to avoid creating a
     * second animator.
     */
    private ObjectAnimator mSyncAnimator;
    private View mSyncView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_sport);
        AdvisoryManager.getInstance(this).getSportAdvisoryKey(true);
        mWristbandManager = WristbandManager.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getInfo();
        // Registered on every resume and cleared in onPause, so the manager never holds this
        // callback while the screen is paused.
        mWristbandManager.setCallBack(mCallBack);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWristbandManager.setCallBack(null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Covers a sync that was already running before the window got focus. Any other case,
        // including losing focus to a dialog, stops the bar.
        if (hasFocus && mWristbandManager.isSyncing()) {
            toast(R.string.wristband_syncing);
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        mSportCircle = (SportCircle) findViewById(R.id.circle_info);
        // The circle shows "0" and 0 until the first reply fills it in.
        mSportCircle.setInfo("0", 0);
        mAdapter = new SportRecordAdapter(this);
        ((ListView) findViewById(R.id.list)).setAdapter(mAdapter);

        mStepInfo = (MineSportInfo) findViewById(R.id.steps);
        mSleepLightInfo = (MineSportInfo) findViewById(R.id.sleep_light);
        mSleepDeepInfo = (MineSportInfo) findViewById(R.id.sleep_deep);

        mSyncView = findViewById(R.id.sync_data);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.record).setOnClickListener(this);
        findViewById(R.id.advisory).setOnClickListener(this);
        findViewById(R.id.history_data).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;

            case R.id.advisory:
                // An empty string means nothing is cached, which leads to the error dialog instead
                // of parsing.
                String advisoryCate = mSharedPreferences.getString("key_cache_sport_advisory_cate_info", "");
                if (TextUtils.isEmpty(advisoryCate)) {
                    dialog(R.string.get_advisory_error);
                } else {
                    AdvisoryCate cate = JSON.parseObject(advisoryCate, AdvisoryCate.class);
                    Intent intent = new Intent(this, AdvisoryListActivity.class);
                    // The category's itemValue becomes the "id" extra and itemNameB becomes the
                    // "cate_image" extra.
                    intent.putExtra("id", cate.itemValue);
                    intent.putExtra("cate_image", cate.itemNameB);
                    startActivity(intent);
                }
                break;

            case R.id.record:
                startActivity(new Intent(this, InputSportRecordActivity.class));
                break;

            case R.id.history_data:
                startActivity(new Intent(this, SportRecordActivity.class));
                break;
        }
    }

    private void getInfo() {
        // Skips both the request and the loading dialog once the activity is closing.
        if (isFinishing()) {
            Log.i(TAG, "getInfo: activity is finishing ");
            return;
        }
        // Each request closes its own dialog, as a sync can start a second one before the first
        // is answered.
        final LoadingDialog loadingDialog = mLoadingDialog = LoadingDialog.show(this);
        NuskinHttp.get(this, Url.getSportInfo(), new HttpCallBack(this) {

            @Override
            public boolean onError(String errorMessage, int errorCode, Exception e) {
                loadingDialog.dismiss();
                return super.onError(errorMessage, errorCode, e);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                MineSportInfoMaker maker = JSON.parseObject(response, MineSportInfoMaker.class);
                MineSport stepInfo = maker.getStep();
                // The circle is filled from getSleepTotalTime and calorie of the step record.
                mSportCircle.setInfo(stepInfo.getSleepTotalTime(), stepInfo.calorie);
                mStepInfo.setValue(String.valueOf(stepInfo.stepNum));
                mSleepLightInfo.setValue(stepInfo.getLightTimeString());
                mSleepDeepInfo.setValue(stepInfo.getDeepTimeString());

                List<Sport> list = maker.getList();
                // A null or empty list clears the adapter, so rows from an earlier fetch do not
                // stay on screen.
                if (list == null || list.size() == 0) {
                    Log.i(TAG, "onSuccess: but data is null");
                    mAdapter.clear();
                } else {
                    List<Sport> listData = new ArrayList<>();
                    for (Sport item : list) {
                        // Step entries are left out of the list; the step count is shown from
                        // getStep above.
                        if (item.sportsType == Sport.Configure.TYPE_STEP) {
                            continue;
                        }
                        // A fresh Sport is built for each type, and only timeContinued and calorie
                        // are copied from the server item; its other fields are dropped.
                        Sport continuedItem = SportFactory.create(MineSportActivity.this, item.sportsType);
                        continuedItem.timeContinued = item.timeContinued;
                        continuedItem.calorie = item.calorie;
                        listData.add(continuedItem);
                    }
                    mAdapter.setData(listData);
                }
            }
        });
    }

    private WristbandManager.CallBack mCallBack = new WristbandManager.CallBack() {
        @Override
        public void onConnectStatusChanged(String deviceAddress, int connectStatus) {
        }

        @Override
        public void onScanChanged(BluetoothDevice device, int rssi) {
        }

        @Override
        public void onScanStatusChanged(boolean isScanning) {
        }

        @Override
        public void onSyncStatusChanged(final boolean isSyncing) {
            // The views are touched only on the UI thread, which is why the work is posted through
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isSyncing) {
                        startAnimation();
                    } else {
                        // Each sync end refetches the data so the screen shows what the wristband
                        // just uploaded.
                        getInfo();
                        stopAnimation();
                    }
                }
            });
        }
    };

    private void startAnimation() {
        // The view is made visible before the running check, so a repeated call still shows it.
        mSyncView.setVisibility(View.VISIBLE);
        if (mSyncAnimator != null) {
            Log.i(TAG, "startAnimation: alreay is running");
            return;
        }
        int w = Utils.getScreenSize(this)[0];
        // Moves the view from 0 to the screen width (index 0 of getScreenSize) over 1200 ms. A
        // null interpolator makes the motion linear, and INFINITE repeats it until cancelled.
        mSyncAnimator = ObjectAnimator.ofFloat(mSyncView, "translationX", new float[]{0, w}).setDuration(1200);
        mSyncAnimator.setInterpolator(null);
        mSyncAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mSyncAnimator.start();
    }

    private void stopAnimation() {
        if (mSyncAnimator != null) {
            // The animator is cancelled and then set to null, so the next startAnimation builds a
            // new one.
            mSyncAnimator.cancel();
            mSyncAnimator = null;
        }
        mSyncView.setVisibility(View.GONE);
    }
}
