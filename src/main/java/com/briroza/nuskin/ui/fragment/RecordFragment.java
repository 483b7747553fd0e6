/*
 * Shows a line chart of one body indicator's records over a week, month, quarter or custom date
 * range, with an advice list and a status badge beside it. Changing the top radio group (the
 * period) or the IndicatorSelector (the indicator), or resuming the fragment, calls getData.
 * getData shows the loading state and sends an HTTP GET, and RecordCallBack parses the reply into
 * ChartEntry items for initChartData. The custom range is kept as millisecond longs in the tags of
 * the start and end date views. initCustomTime sets these tags first, the picker dialogs then
 * change them, and getCustomData reads them into the query. getSuggest fetches advice separately
 * and fills the adapter and status views.
 */
package com.briroza.nuskin.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import com.briroza.common.widget.DashLine;
import com.briroza.common.widget.ImageTextView;
import com.briroza.common.widget.StatusView;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.Advice;
import com.briroza.nuskin.model.BodyIndicators;
import com.briroza.nuskin.model.ChartEntry;
import com.briroza.nuskin.ui.adapter.SuggestsAdapter;
import com.briroza.nuskin.ui.fragment.base.NuskinFragment;
import com.briroza.nuskin.ui.widget.IndicatorSelector;
import com.briroza.nuskin.ui.widget.pickview.DateTimePickerDialog;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;
import com.briroza.nuskin.util.mpchart.ChartUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordFragment extends NuskinFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private IndicatorSelector mIndicatorSelector;
    private SuggestsAdapter mAdapter;
    private RadioGroup mTabTop;
    private TextView mTitle;
    private TextView mStartDate;
    private TextView mEndDate;
    private LineChart mChart;
    private View mDateContent;
    private ImageTextView mStatus;
    private DashLine mDashLine;
    private StatusView mChartStatus;

    /**
     * Shared by every chart request so that each period and the custom range end in the same
     * parse-and-draw path; it is created in onCreateView, before any request can be sent.
     */
    private RecordCallBack mRecordCallBack;

    /**
     * Runs when the user picks another indicator, and reloads the chart for the period tab that is
     * checked at that moment.
     */
    private IndicatorSelector.CallBack mCallBack = new IndicatorSelector.CallBack() {
        @Override
        public void select(int position) {
            getData(mTabTop.getCheckedRadioButtonId(), position);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRecordCallBack = new RecordCallBack(getActivity());
        View contentView = inflater.inflate(R.layout.fragment_record, null);
        mIndicatorSelector = (IndicatorSelector) contentView.findViewById(R.id.indicator_selector);
        mTabTop = (RadioGroup) contentView.findViewById(R.id.top_tab);
        mTabTop.setOnCheckedChangeListener(this);
        mTitle = (TextView) contentView.findViewById(R.id.title);
        mChart = (LineChart) contentView.findViewById(R.id.chart);
        mAdapter = new SuggestsAdapter(getActivity());
        ((ListView) contentView.findViewById(R.id.suggests)).setAdapter(mAdapter);

        mDateContent = contentView.findViewById(R.id.date_content);
        mStartDate = (TextView) contentView.findViewById(R.id.start_date);
        mStartDate.setOnClickListener(this);
        mEndDate = (TextView) contentView.findViewById(R.id.end_date);
        mEndDate.setOnClickListener(this);

        mStatus = (ImageTextView) contentView.findViewById(R.id.status);
        mDashLine = (DashLine) contentView.findViewById(R.id.dash_line);

        mChartStatus = (StatusView) contentView.findViewById(R.id.chart_status);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String[] indicators = getResources().getStringArray(R.array.body_indicators);
        mIndicatorSelector.setData(indicators);
        mIndicatorSelector.setCallBack(mCallBack);
        // Must run before the custom tab can be used, because getCustomData and both date pickers
        // read the tags it sets and cast them to Long.
        initCustomTime();
        ChartUtils.initNuskinChart(getActivity(), mChart);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Advice and chart data are both fetched again each time the fragment resumes, so
        // returning to it shows fresh values.
        getSuggest();
        getData(mTabTop.getCheckedRadioButtonId(), mIndicatorSelector.getSelectedIndex());
    }

    private void initCustomTime() {
        long end = System.currentTimeMillis();
        // 604800000 ms is seven days, so the default custom range ends now and starts one week
        // earlier.
        long start = end - 604800000L;
        mEndDate.setTag(end);
        mEndDate.setText(TimeUtil.format(end, getString(R.string.date_format)));
        mStartDate.setTag(start);
        mStartDate.setText(TimeUtil.format(start, getString(R.string.date_format)));
    }

    /**
     * Builds one line data set from the server entries. Every entry gives an x label, but only
     * entries with a nonzero formatted value give a point, so gaps keep their x positions.
     */
    private void initChartData(List<ChartEntry> datas) {
        // A failed parse leaves nothing to draw, so the chart is emptied instead of keeping the
        // previous indicator's line.
        if (datas == null) {
            mChart.clear();
            return;
        }
        ArrayList<Entry> value = new ArrayList<>();
        ArrayList<String> xVal = new ArrayList<>();
        int size = datas.size();
        float max = 0;
        float min = 0;
        float first = 0;
        // The selector index is zero-based, and the indicator type used for formatting and units
        // is one higher, matching the indicator query parameter.
        int type = mIndicatorSelector.getSelectedIndex() + 1;
        for (int i = 0; i < size; i++) {
            ChartEntry entry = datas.get(i);
            xVal.add(entry.itemName);
            float val = 0;
            if (!TextUtils.isEmpty(entry.itemValue)) {
                val = BodyIndicators.formatData(type, entry.itemValue);
            }
            // Empty or zero values are skipped. For example, values "", "5", "3" give points at
            // x=1 and x=2 only.
            if (val == 0) {
                continue;
            }
            // The first kept value seeds both min and max; without this, min would stay 0 because
            // it starts at 0. With "5" then "3", min=max=5, and then min becomes 3 while max stays
            // 5.
            if (first == 0) {
                first = min = max = val;
            }
            // The x index is the entry's position in the full list, not in the filtered list, so
            // each point lines up with its own label.
            value.add(new Entry(val, i));
            max = Math.max(val, max);
            min = Math.min(val, min);
        }
        String unit = BodyIndicators.getUnit(getActivity(), type);
        // The axis is set up even when no point is kept; in that case max and min are both 0 and
        // the chart is cleared just after.
        ChartUtils.initAxis(mChart, max, min, unit);
        if (value.size() == 0) {
            mChart.clear();
            return;
        }

        // create a dataset
        LineDataSet set1 = new LineDataSet(value, "");
        set1.setLineWidth(1.5f);
        set1.setCircleSize(3f);
        set1.setColor(0xFFEF8936);
        set1.setCircleColor(0xFFEF8936);
        set1.setCircleColorHole(0xFFffffff);

        set1.setDrawValues(false);
        set1.setDrawFilled(true);
        set1.setFillColor(0xFFEF8936);
        set1.setFillAlpha(60);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1); // add the datasets

        // create a data object with the datasets
        LineData lineData = new LineData(xVal, dataSets);

        // set data
        mChart.setData(lineData);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
        getData(checkId, mIndicatorSelector.getSelectedIndex());
    }

    /**
     * id is the checked radio button and type is the zero-based indicator index; the server
     * receives type + 1. The fixed periods show a title built by getValue and hide the date range
     * row, while the custom tab does the reverse.
     */
    private void getData(int id, int type) {
        // The loading state is dismissed by RecordCallBack on both success and error.
        mChartStatus.showLoading();
        switch (id) {
            case R.id.week:
                NuskinHttp.get(this, Utils.plusString(Url.getWeekRecord(), "?indicator=", (type + 1)), mRecordCallBack);
                mDateContent.setVisibility(View.GONE);
                mTitle.setVisibility(View.VISIBLE);
                mTitle.setText(getValue(R.string.weekly));
                break;
            case R.id.month:
                NuskinHttp.get(this, Utils.plusString(Url.getMonthRecord(), "?indicator=", (type + 1)), mRecordCallBack);
                mDateContent.setVisibility(View.GONE);
                mTitle.setVisibility(View.VISIBLE);
                mTitle.setText(getValue(R.string.monthly));
                break;
            case R.id.season:
                NuskinHttp.get(this, Utils.plusString(Url.getQuarterRecord(), "?indicator=", (type + 1)), mRecordCallBack);
                mDateContent.setVisibility(View.GONE);
                mTitle.setVisibility(View.VISIBLE);
                mTitle.setText(getValue(R.string.quarterly));
                break;
            // The custom request uses the current tag values of the two date views rather than a
            // fixed period endpoint.
            case R.id.custom:
                getCustomData();
                mDateContent.setVisibility(View.VISIBLE);
                mTitle.setVisibility(View.GONE);
                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_date:
                DateTimePickerDialog dialog = new DateTimePickerDialog(getActivity());
                dialog.setSelectDateListener(new DateTimePickerDialog.OnSelectDateListener() {
                    @Override
                    public void onSelected(String text, long time) {
                        // Both the stored end and the picked start pass through TimeUtil.removeDms
                        // before they are compared. The start is rejected if it falls after the
                        // end or more than 31536000000 ms (365 days) before it.
                        long end = TimeUtil.removeDms((Long) mEndDate.getTag());
                        long start = TimeUtil.removeDms(time);
                        if (start > end) {
                            dialog(R.string.select_start_time_error);
                            return;
                        }
                        if ((end - start) > 31536000000L) {
                            dialog(R.string.select_start_error_one_year);
                            return;
                        }
                        // The text, the tag and the refetch change only after both checks pass, so
                        // a rejected pick leaves the old range in place.
                        mStartDate.setText(text);
                        mStartDate.setTag(start);
                        getCustomData();
                    }
                });
                dialog.show();
                break;
            case R.id.end_date:
                dialog = new DateTimePickerDialog(getActivity());
                dialog.setSelectDateListener(new DateTimePickerDialog.OnSelectDateListener() {
                    @Override
                    public void onSelected(String text, long time) {
                        // The end is rejected if it lies in the future, falls before the start
                        // (both compared after removeDms), or is more than 365 days of
                        // milliseconds after the stored start.
                        long current = System.currentTimeMillis();
                        long start = (Long) mStartDate.getTag();
                        if (time > current) {
                            dialog(R.string.select_end_time_error);
                            return;
                        }
                        if (TimeUtil.removeDms(time) < TimeUtil.removeDms(start)) {
                            dialog(R.string.select_start_time_error);
                            return;
                        }
                        if ((time - start) > 31536000000L) {
                            dialog(R.string.select_start_error_one_year);
                            return;
                        }
                        mEndDate.setText(text);
                        // Unlike the start tag, the end tag stores the raw picked time without
                        // removeDms.
                        mEndDate.setTag(time);
                        getCustomData();
                    }
                });
                dialog.show();
                break;
        }
    }

    /**
     * Sends the indicator number together with the start and end tags as millisecond values, so
     * the tags must already hold Longs.
     */
    private void getCustomData() {
        int type = mIndicatorSelector.getSelectedIndex();
        NuskinHttp.get(this, Utils.plusString(Url.getCustomRecord(), "?indicator=", (type + 1),
                "&startTime=", mStartDate.getTag(), "&endTime=" + mEndDate.getTag()), mRecordCallBack);
    }

    /**
     * Fills the rate_chat format string with the period word and the name of the selected
     * indicator.
     */
    private String getValue(int id) {
        return getString(R.string.rate_chat, getString(id), mIndicatorSelector.getSelectedText());
    }

    private void getSuggest() {
        // Uses its own callback, separate from mRecordCallBack, because this reply fills the
        // advice list and status badge and not the chart.
        NuskinHttp.get(this, Url.getAdvice(), new HttpCallBack(getActivity()) {

            @Override
            public boolean onError(String content, int headerCode, Exception e) {
                // On error the content is shown as the single advice item, and the badge and dash
                // line are hidden.
                mAdapter.setOneData(content);
                mStatus.setVisibility(View.GONE);
                mDashLine.setVisibility(View.GONE);
                return true;
            }

            @Override
            public void onSuccess(String content) {
                Advice bean = JSON.parseObject(content, Advice.class);
                mAdapter.setOneData(bean.advice);
                // good 0 hides the badge, good 2 shows the bad icon with the normal text, and any
                // other value shows the good icon with the good text.
                if (bean.good == 0) {
                    mStatus.setVisibility(View.GONE);
                    mDashLine.setVisibility(View.GONE);
                } else if (bean.good == 2) {
                    mStatus.setVisibility(View.VISIBLE);
                    mDashLine.setVisibility(View.VISIBLE);
                    mStatus.setIcon(R.drawable.icon_bad);
                    mStatus.setText(R.string.normal);
                } else {
                    mStatus.setVisibility(View.VISIBLE);
                    mDashLine.setVisibility(View.VISIBLE);
                    mStatus.setIcon(R.drawable.icon_good);
                    mStatus.setText(R.string.good);
                }
            }
        });
    }

    /**
     * Handles every chart reply. Both paths dismiss the loading view that getData showed; an error
     * also clears the chart so stale data for another period or indicator is not left on screen.
     */
    private class RecordCallBack extends HttpCallBack {

        public RecordCallBack(Context context) {
            super(context);
        }


        @Override
        public boolean onError(String message, int errorCode, Exception e) {
            mChart.clear();
            mChartStatus.dismiss();
            return true;
        }

        @Override
        public void onSuccess(String result) {
            // The reply is parsed as a JSON array of ChartEntry; initChartData clears the chart if
            // the result is null.
            List<ChartEntry> datas = JSON.parseArray(result, ChartEntry.class);
            initChartData(datas);
            mChartStatus.dismiss();
        }
    }
}
