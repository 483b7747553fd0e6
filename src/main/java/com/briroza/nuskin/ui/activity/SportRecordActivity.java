/*
 * Shows a line chart of sport records, either the user's own or a friend's, picked by the intent
 * extra "activity_type". A radio group chooses the period (week, month, season, or a custom date
 * range), and an indicator selector chooses the category. Every change calls getData, which sends
 * a GET request whose 1-based "flag" is the selector position plus one. The shared RecordCallBack
 * parses the reply into ChartEntry items and draws them through initChartData. The custom range is
 * kept as millisecond Long tags on the two date TextViews, which initCustomTime fills before the
 * first request and the date pickers update after checking the chosen dates.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.briroza.common.utils.TimeUtil;
import com.briroza.common.utils.Utils;
import com.briroza.common.widget.StatusView;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.AdvisoryManager;
import com.briroza.nuskin.manager.WristbandManager;
import com.briroza.nuskin.model.AdvisoryCate;
import com.briroza.nuskin.model.ChartEntry;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.widget.IndicatorSelector;
import com.briroza.nuskin.ui.widget.pickview.DateTimePickerDialog;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;
import com.briroza.nuskin.util.mpchart.ChartUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 运动记录
 */

public class SportRecordActivity extends NuskinActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private static final String TAG = "SportRecordActivity";
    private View mDateContent, mTipContent;
    private TextView mStartDate, mEndDate, mTitle;
    private StatusView mChartStatus;
    private RecordCallBack mRecordCallBack;
    private IndicatorSelector mIndicatorSelector;
    private RadioGroup mTabTop;
    private LineChart mChart;
    /**
     * TYPE_MINE or TYPE_FRIEND; TYPE_FRIEND adds the friendId query parameter to every request
     * URL.
     */
    private int mType;
    public static final int TYPE_MINE = 10;//我的运动记录
    public static final int TYPE_FRIEND = 11;//朋友的运动记录
    /**
     * Used only when mType is TYPE_FRIEND.
     */
    private String mFriendId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_sport_record);

        // 获取运动知识库id
        AdvisoryManager.getInstance(this).getSportAdvisoryKey(true);
        //手环上传运动数据
        WristbandManager.getInstance(this).uploadSportData();
        WristbandManager.getInstance(this).uploadMultiData();

        // Must run before any getData call, because the custom-range URL and the pickers cast the
        // date tags to Long.
        initCustomTime();
        ChartUtils.initNuskinChart(this, mChart);

        String[] data = getResources().getStringArray(R.array.sport_cate_have_unit);

        mIndicatorSelector.setData(data);
        // The selector position is 0-based and the server flag is 1-based, so position 0 is sent
        // as flag=1.
        getData(mTabTop.getCheckedRadioButtonId(), mIndicatorSelector.getSelectedIndex()+1);
    }

    @Override
    protected void initNecessaryData() {
        super.initNecessaryData();

        Intent intent = getIntent();
        mType = intent.getIntExtra("activity_type", TYPE_MINE);
        mFriendId = intent.getStringExtra("friendUserId");
    }

    @Override
    protected void initViews() {
        super.initViews();

        mRecordCallBack = new RecordCallBack(this);

        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);
        mIndicatorSelector = (IndicatorSelector) findViewById(R.id.indicator_selector);
        mIndicatorSelector.setCallBack(mCallBack);
        mTabTop = (RadioGroup) findViewById(R.id.top_tab);
        mTabTop.setOnCheckedChangeListener(this);
        mTitle = (TextView) findViewById(R.id.title);
        mChart = (LineChart) findViewById(R.id.chart);
        mDateContent = findViewById(R.id.date_content);
        mStartDate = (TextView) findViewById(R.id.start_date);
        mStartDate.setOnClickListener(this);
        mEndDate = (TextView) findViewById(R.id.end_date);
        mEndDate.setOnClickListener(this);
        mChartStatus = (StatusView) findViewById(R.id.chart_status);
        mTipContent = findViewById(R.id.tip_content);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Uses the group's current checked id together with the current selector position, so any
        // tab change reloads the data.
        getData(mTabTop.getCheckedRadioButtonId(), mIndicatorSelector.getSelectedIndex()+1);
    }

    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        String cache = mSharedPreferences.getString("key_cache_sport_advisory_cate_info", "");

        // An empty cache means the advisory category has not been fetched and stored yet.
        if (TextUtils.isEmpty(cache)) {
            dialog(R.string.get_advisory_error);
            return;
        }

        // itemValue becomes the list id and itemNameB becomes the category image extra.
        AdvisoryCate advisoryCate = JSON.parseObject(cache, AdvisoryCate.class);
        Intent intent = new Intent(this, AdvisoryListActivity.class);
        intent.putExtra("id", advisoryCate.itemValue);
        intent.putExtra("cate_image", advisoryCate.itemNameB);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_date:
                DateTimePickerDialog startDateDialog = new DateTimePickerDialog(this);
                startDateDialog.setSelectDateListener(new DateTimePickerDialog.OnSelectDateListener() {
                    @Override
                    public void onSelected(String selectDate, long timestamp) {
                        // Both times pass through TimeUtil.removeDms before they are compared; the
                        // end tag must already hold a Long.
                        long endTime = TimeUtil.removeDms((Long) mEndDate.getTag());
                        long startTime = TimeUtil.removeDms(timestamp);

                        if (startTime > endTime) {
                            dialog(R.string.select_start_time_error);
                            return;
                        }

                        // 31,536,000,000 ms is 365 × 24 × 3600 × 1000, so ranges longer than 365
                        // days are refused.
                        if (endTime - startTime > 31536000000L) {
                            dialog(R.string.select_start_error_one_year);
                            return;
                        }

                        mStartDate.setText(selectDate);
                        // The tag stores the normalized start time, and getCustomData sends that
                        // value.
                        mStartDate.setTag(startTime);
                        getCustomData();
                    }
                });
                startDateDialog.show();
                break;
            case R.id.end_date:
                DateTimePickerDialog endDateDialog = new DateTimePickerDialog(this);
                endDateDialog.setSelectDateListener(new DateTimePickerDialog.OnSelectDateListener() {
                    @Override
                    public void onSelected(String selectDate, long timestamp) {
                        long now = System.currentTimeMillis();
                        long startTime = (Long) mStartDate.getTag();

                        // End dates in the future are refused; the raw timestamp is compared with
                        // the current time.
                        if (timestamp > now) {
                            dialog(R.string.select_end_time_error);
                            return;
                        }

                        if (TimeUtil.removeDms(timestamp) < TimeUtil.removeDms(startTime)) {
                            dialog(R.string.select_start_time_error);
                            return;
                        }

                        // The 365-day limit here uses the raw end timestamp and the stored start
                        // tag.
                        if (timestamp - startTime > 31536000000L) {
                            dialog(R.string.select_start_error_one_year);
                            return;
                        }

                        mEndDate.setText(selectDate);
                        // Unlike the start date, the end tag keeps the raw picked timestamp.
                        mEndDate.setTag(timestamp);
                        getCustomData();
                    }
                });
                endDateDialog.show();

                break;
        }
    }

    /**
     * 默认加载一周数据
     */
    private void initCustomTime() {
        long now = System.currentTimeMillis();
        // 604,800,000 ms is 7 × 24 × 3600 × 1000, so the default custom range is the past week.
        long oneWeekAgo = now - 604800000L;

        mEndDate.setTag(now);
        mEndDate.setText(TimeUtil.format(now, getString(R.string.date_format)));

        mStartDate.setTag(oneWeekAgo);
        mStartDate.setText(TimeUtil.format(oneWeekAgo, getString(R.string.date_format)));
    }

    private void initChartData(List<ChartEntry> datas, int yAxisType) {
        // Read at draw time; only index 4 gives a second series and hour-converted values.
        int index = mIndicatorSelector.getSelectedIndex()+1;
        Log.i(TAG, "initChartData: index = " + index);

        // A null list clears the chart and skips the axis setup.
        if (datas == null) {

            mChart.clear();
            return;
        }

        int size = datas.size();

        // 刻度信息
        List<String> xList = new ArrayList<>();
        // 主数据点
        List<Entry> yList = new ArrayList<>();
        // 第二组数据点，仅在index为4时有值
        List<Entry> bList = new ArrayList<>();
        float maxY = 0;
        // Min, max and base all start at 0; baseY stays 0 until the first non-zero y, which then
        // seeds min and max.
        float minY = maxY;
        float baseY = maxY;

        for (int ii = 0; ii < size; ii++) {
            ChartEntry chartEntry = datas.get(ii);

            // 设置刻度
            xList.add(chartEntry.itemName);

            float y = 0;
            float b = 0;

            if (index == 4) {
                y = chartEntry.getFormatToHour();
                b = chartEntry.getBFormatToHour();
            } else {
                // For other indexes only itemValue is plotted, with an empty value read as 0, so b
                // stays 0 and bList stays empty.
                y = TextUtils.isEmpty(chartEntry.itemValue) ? 0 : Float.valueOf(chartEntry.itemValue);
            }

            Log.i(TAG, "initChartData: valueY = " + y);

            // Zero points are left out of the line but keep their x label. Example: values
            // "0","5","2","8" give four labels, entries at x 1, 2 and 3, min 2 and max 8.
            if (y != 0) {
                if (baseY == 0) {
                    baseY = y;
                    minY = baseY;
                    maxY = baseY;
                }

                // 设置数据
                yList.add(new Entry(y, ii));

                // 取最大值
                maxY = Math.max(b, Math.max(y, maxY));
                // 取最小值
                minY = Math.min(b != 0 ? b : y, Math.min(y, minY));
            }

            if (b != 0) {
                // 设置数据
                bList.add(new Entry(b, ii));
            }
        }

        // Axes are set even when every value was zero, in which case min and max are both 0.
        ChartUtils.initAxis(mChart, maxY, minY, "", yAxisType);

        // With no non-zero y the chart is cleared, even if bList has points.
        if (yList.size() == 0) {
            mChart.clear();
            return;
        }

        // Entries are (value, x index), matching the positions of xList, which supplies the labels
        // through LineData.
        LineDataSet dataSet1 = new LineDataSet(yList, "");
        dataSet1.setLineWidth(1.5f);
        dataSet1.setCircleRadius(3f);
        dataSet1.setColor(0xFFEF8936);
        dataSet1.setCircleColor(0xFFEF8936);
        dataSet1.setCircleColorHole(0xFFFFFFFF);
        dataSet1.setDrawValues(false);

        // Index 4 draws plain lines; other indexes fill under the curve with a translucent orange.
        if (index == 4) {
            dataSet1.setDrawFilled(false);
        } else {
            dataSet1.setDrawFilled(true);
            dataSet1.setFillColor(0xFFEF8936);
            dataSet1.setFillAlpha(60);
        }

        // The second set is always added; outside index 4 it has no entries, so only the first
        // line shows.
        LineDataSet dataSet2 = new LineDataSet(bList, "");
        dataSet2.setLineWidth(1.5f);
        dataSet2.setCircleRadius(3f);
        dataSet2.setColor(0xFF94A545);
        dataSet2.setCircleColor(0xFF94A545);
        dataSet2.setCircleColorHole(0xFFFFFFFF);
        dataSet2.setDrawValues(false);
        dataSet2.setDrawFilled(true);

        if (index == 4) {
            dataSet2.setDrawFilled(false);
        } else {
            dataSet2.setDrawFilled(true);
            dataSet2.setFillColor(0xFFEF8936);
            dataSet2.setFillAlpha(60);
        }

        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet1);
        dataSets.add(dataSet2);

        LineData lineData = new LineData(xList, dataSets);
        mChart.setData(lineData);
    }

    private void getData(int checkId, int index) {
        Log.i(TAG, "getData: index = " + index);
        mChartStatus.showLoading();

        // The loading state is shown first; each branch ends with RecordCallBack dismissing it.
        switch (checkId) {
            case R.id.custom:
                // The custom tab shows the date pickers and hides the title, because the range is
                // visible in the pickers.
                getCustomData();
                mDateContent.setVisibility(View.VISIBLE);
                mTitle.setVisibility(View.GONE);
                break;
            case R.id.month:
                // Friend requests use the friend endpoints and add friendId; own records send only
                // the flag. The month, season and week branches follow the same pattern.
                String monthUrl = mType == TYPE_FRIEND ? Utils.plusString(Url.getFriendSportMonthRecord(), "?flag=", index, "&friendId=",mFriendId)
                        : Utils.plusString(Url.getSportMonthRecord(), "?flag=", index);
                NuskinHttp.get(this, monthUrl , mRecordCallBack);
                mDateContent.setVisibility(View.GONE);
                mTitle.setVisibility(View.VISIBLE);
                mTitle.setText(getValue(R.string.monthly));
                break;
            case R.id.season:
                String quarterlyUrl = mType == TYPE_FRIEND ? Utils.plusString(Url.getFriendSportSeasonRecord(), "?flag=", index, "&friendId=",mFriendId)
                        : Utils.plusString(Url.getSportSeasonRecord(), "?flag=", index);
                NuskinHttp.get(this, quarterlyUrl ,mRecordCallBack);
                mDateContent.setVisibility(View.GONE);
                mTitle.setVisibility(View.VISIBLE);
                mTitle.setText(getValue(R.string.quarterly));
                break;
            case R.id.week:
                String weekUrl = mType == TYPE_FRIEND ? Utils.plusString(Url.getFriendSportWeekRecord(), "?flag=", index, "&friendId=",mFriendId)
                        : Utils.plusString(Url.getSportWeekRecord(), "?flag=", index);
                NuskinHttp.get(this, weekUrl ,mRecordCallBack);
                mDateContent.setVisibility(View.GONE);
                mTitle.setVisibility(View.VISIBLE);
                mTitle.setText(getValue(R.string.weekly));
                break;
        }

    }

    private String getValue(int src) {
        // Formats the title from the period label and the selected category name.
        return getString(R.string.rate_chat, getString(src), getCateSelectorString());
    }

    private void getCustomData() {
        int index = mIndicatorSelector.getSelectedIndex() + 1;
        // startTime and endTime are the millisecond Long tags from the date views, turned into
        // text.
        String customUrl = mType == TYPE_FRIEND ? Utils.plusString(Url.getFriendSportCustomRecord(), "?flag=", index, "&startTime=", mStartDate.getTag(), "&endTime=" + mEndDate.getTag(), "&friendId=",mFriendId)
                :Utils.plusString(Url.getSportCustomRecord(), "?flag=", index, "&startTime=", mStartDate.getTag(), "&endTime=" + mEndDate.getTag());
        NuskinHttp.get(this, customUrl ,mRecordCallBack);
    }

    private IndicatorSelector.CallBack mCallBack = new IndicatorSelector.CallBack() {
        @Override
        public void select(int position) {
            // The selector's new position is turned into the 1-based flag for the request.
            getData(mTabTop.getCheckedRadioButtonId(), position+1);

            // The tip row is shown only for flag 4, the two-series view.
            if (position + 1 == 4) {
                mTipContent.setVisibility(View.VISIBLE);
            } else {
                mTipContent.setVisibility(View.GONE);
            }
        }
    };

    private String getCateSelectorString() {
        String[] cate = getResources().getStringArray(R.array.sport_cate);
        // Indexes the separate "sport_cate" array with the 0-based position, while the selector
        // labels come from "sport_cate_have_unit".
        return cate[mIndicatorSelector.getSelectedIndex()];
    }

    private class RecordCallBack extends HttpCallBack {

        public RecordCallBack(Context context) {
            super(context);
        }

        @Override
        public boolean onError(String message, int errorCode, Exception error) {
            // A failed request empties the chart and hides the loading state before the base
            // handling runs.
            mChart.clear();
            mChartStatus.dismiss();
            return super.onError(message, errorCode, error);
        }

        @Override
        public void onSuccess(String message) {
            List<ChartEntry> chartEntries = JSON.parseArray(message, ChartEntry.class);

            // The index is read when the reply arrives, not when the request was sent.
            int index = mIndicatorSelector.getSelectedIndex() + 1;
            // Maps the category to the axis type passed to ChartUtils.initAxis: flag 2 uses 3,
            // flag 4 uses 1, and all others use 0.
            switch (index) {
                case 2:
                    initChartData(chartEntries, 3);
                    break;
                case 4:
                    initChartData(chartEntries, 1);
                    break;
                default:
                    initChartData(chartEntries, 0);
                    break;
            }

            mChartStatus.dismiss();
        }
    }

}
