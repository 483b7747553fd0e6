/*
 * Shows one friend's weight-loss progress, fetched by the id passed in the intent extra
 * "friendUserId". onCreate requests the record once. The success callback hands it to initUI,
 * which fills a running progress bar with the days used, two circular gauges, a line chart and a
 * single-row indicator list. Both gauges compare the friend's start and target values from the
 * record's user with the latest body indicators. The chart draws the fat-ratio history against a
 * flat target line.
 */
package com.briroza.nuskin.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.briroza.common.utils.Utils;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.BodyIndicators;
import com.briroza.nuskin.model.ChartEntry;
import com.briroza.nuskin.model.FriendFatRecord;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.BodyIndicatorsAdapter;
import com.briroza.nuskin.ui.widget.CircleProgress;
import com.briroza.nuskin.ui.widget.RuningProgress;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;
import com.briroza.nuskin.util.mpchart.ChartUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 好友的瘦身记录
 */
public class FriendFatRecordActivity extends NuskinActivity {

    public static final String TAG = "FriendFatRecordActivity";
    private BodyIndicatorsAdapter mAdapter;
    private String mFriendId;

    private LineChart mChart;

    private RuningProgress mRuningProgress;
    private CircleProgress mNowProgress;
    private CircleProgress mFatContentProgress;
    private ImageView mBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_fat_record);
        // mChart is read here, after setContentView, so it must already have been looked up by
        // initViews.
        ChartUtils.initNuskinChart(this, mChart);
        mFriendId = getIntent().getStringExtra("friendUserId");
        getFatRecord();
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);
        mRuningProgress = (RuningProgress) findViewById(R.id.running_progress);
        // The tag holds the used-day count and starts at 0; initUI replaces it once the record
        // arrives.
        mRuningProgress.setTag(0);
        mNowProgress = (CircleProgress) findViewById(R.id.now_progress);
        mFatContentProgress = (CircleProgress) findViewById(R.id.fat_content_progress);
        mChart = (LineChart) findViewById(R.id.chart);
        mAdapter = new BodyIndicatorsAdapter(this);
        mAdapter.setClickAble(true);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(mAdapter);
    }

    private void getFatRecord() {
        // The friend id goes in the query string, and the POST body is sent empty.
        String param = Utils.plusString(new String[]{Url.getFriendFatRatio(), "?moduleUserId=", mFriendId});
        NuskinHttp.post(this, param, "", new HttpCallBack(this) {
            @Override
            public void onSuccess(String s) {
                FriendFatRecord fatRecord = JSON.parseObject(s, FriendFatRecord.class);
                initUI(fatRecord);
            }
        });
    }

    private void initUI(FriendFatRecord record) {
        // The day count is stored on the tag before the bar is animated to it.
        mRuningProgress.setTag(record.getUsedDate());
        mRuningProgress.to(record.getUsedDate(), true);
        initFatContent(record.moduleUser, record.getBodyIndicators());
        initFatRatio(record.moduleUser, record.getBodyIndicators());
        initChartData(record.moduleUser, record.getFatRatio());
        // With no indicators, the adapter still gets an empty BodyIndicators object, so the list
        // shows one row instead of nothing.
        if (record.getBodyIndicators() == null) {
            mAdapter.setOnlyOneData(new BodyIndicators());
        } else {
            mAdapter.setOnlyOneData(record.getBodyIndicators());
        }
    }

    /**
     * 脂肪含量
     */
    private void initFatContent(User user, BodyIndicators indicators) {
        // Missing indicators reset the gauge to "0" and a zero angle. A missing user returns with
        // the gauge left untouched.
        String p = "0";
        if (indicators == null) {
            mFatContentProgress.set(p, 0);
            return;
        }
        if (user == null) return;
        // Each fat mass is weight times fat percentage divided by 100. For example, 80 kg at 30%
        // gives 24 kg.
        double initContent = user.getInitWeigth() * user.getInitFatRatio() / 100;
        double targetContent = user.getTargetWeight() * user.getTargetFatRatio() / 100;
        double nowContent = indicators.currentWeight * indicators.fatRatio / 100;
        // Rest is the fat lost so far, clamped at 0 when the current fat mass is above the
        // starting one.
        double rest = initContent - nowContent;
        rest = Math.max(0, rest);
        Log.i(TAG, "initFatContent = " + initContent);
        Log.i(TAG, "targetFatContent = " + targetContent);
        Log.i(TAG, "nowFatContent = " + nowContent);

        double r = 0;
        if (initContent <= nowContent) {
            r = 0;
        } else if (initContent <= targetContent) {// 初始脂肪量小于等于目标脂肪量，那么认为达到100%
            r = 100;
        } else {
            // This is the share of the planned loss already achieved. Example: initial 80 kg × 30%
            // = 24, target 70 kg × 20% = 14, now 76 kg × 25% = 19. Rest is 5, so r = 5 / 10 = 0.5.
            r = rest / (initContent - targetContent);
        }

        // The fraction becomes a sweep angle, so 0.5 gives 180 degrees. The cast truncates.
        int angle = (int) (360 * r);
        // The label stays "0" unless some fat was lost; otherwise it is formatted to one decimal,
        // so 5 becomes "5.0".
        if (rest != 0) {
            p = getOneDecimal(rest);
        }
        mFatContentProgress.set(p, angle);
    }

    /**
     * 脂肪率进度
     */
    private void initFatRatio(User user, BodyIndicators indicators) {
        String p = "0";
        if (indicators == null) {
            mNowProgress.set(p, 0);
            return;
        }
        if (user == null) return;

        // This works like initFatContent but on the percentages alone, without weights.
        double initFatRatio = user.getInitFatRatio();
        double targetFatRatio = user.getTargetFatRatio();
        double fatRatio = indicators.fatRatio;
        double r = 0;
        if (initFatRatio <= fatRatio) {
            r = 0;
        } else if (initFatRatio <= targetFatRatio) {// 初始脂肪率小于等于目标脂肪率，那么认为达到100%
            r = 100;
        } else {
            // Example: initial 30%, target 20%, now 25% gives r = 5 / 10 = 0.5, which becomes a
            // 180-degree angle.
            r = (initFatRatio - fatRatio) / (initFatRatio - targetFatRatio);
        }
        int angle = (int) (360 * r);
        // A zero fat ratio shows "0" instead of the adapter-formatted string.
        p = indicators.fatRatio == 0 ? "0" : indicators.getFatRatioString();
        mNowProgress.set(p, angle);
    }

    /**
     * 曲线图
     */
    private void initChartData(User user, List<ChartEntry> entries) {
        // A line needs at least two points, so an empty list or a single entry leaves the chart
        // unset.
        if (entries == null || entries.size() <= 1) return;
        int size = entries.size();
        ArrayList<String> xValues = new ArrayList<String>();
        ArrayList<Entry> yValues = new ArrayList<>();

        // Both bounds start at the target ratio, so the axis range computed below always takes in
        // the target line.
        float maxFatRatio = (float) user.getTargetFatRatio();
        float minFatRatio = (float) user.getTargetFatRatio();

        for (int i = 0; i < size; i++) {
            ChartEntry entry = entries.get(i);
            xValues.add(entry.itemName);

            // An empty value counts as 0. Its x label is still added, so zero entries leave a gap
            // at index i rather than shifting later points left.
            float itemValue = TextUtils.isEmpty(entry.itemValue) ? 0 : Float.valueOf(entry.itemValue);
            if (itemValue != 0) {// 为0的数据不显示
                yValues.add(new Entry(itemValue, i));

                // 找出脂肪率的最大值
                maxFatRatio = Math.max(itemValue, maxFatRatio);

                // 找出脂肪率的最小值
                minFatRatio = Math.min(itemValue, minFatRatio);
            }
        }

        // The axis limits come from the non-zero readings and the target ratio only.
        ChartUtils.initAxis(mChart, maxFatRatio, minFatRatio);

        // 目标脂肪率线
        ArrayList<Entry> yTargetValues = new ArrayList<>();
        // The target line is just two points of equal height, from x = 0 to x = size, which spans
        // the whole chart.
        yTargetValues.add(new Entry((float) user.getTargetFatRatio(), 0));
        yTargetValues.add(new Entry((float) user.getTargetFatRatio(), size));

        LineDataSet set1 = new LineDataSet(yValues, null);
        set1.setLineWidth(1.5f);
        set1.setCircleSize(3f);
        set1.setColor(0xffef8936);
        set1.setCircleColor(0xffef8936);
        set1.setCircleColorHole(Color.WHITE);
        set1.setDrawValues(false);

        LineDataSet set2 = new LineDataSet(yTargetValues, null);
        set2.setLineWidth(1.5f);
        set2.setDrawCircles(false);
        set2.setColor(0xff94a545);
        set2.setDrawValues(false);

        // Datasets are drawn in list order, so the target line goes in first and the record line
        // is painted over it.
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set2);
        dataSets.add(set1);

        LineData data = new LineData(xValues, dataSets);
        mChart.setData(data);
    }

    /**
     * The "0.0" pattern always keeps one decimal place, so 5 becomes "5.0".
     */
    public String getOneDecimal(double value) {
        DecimalFormat format = new DecimalFormat("0.0");
        return format.format(value);
    }
}
