/*
 * Shows body-indicator history in two modes, picked with the top "all" and "calendar" icons. In
 * "all" mode, records load page by page through DataCallBack, with the page number kept in the
 * adapter. Page zero replaces the rows and later pages append. In calendar mode, the day picked in
 * a dialog is fetched with its own callback and replaces the list. Both pull gestures are then
 * turned off. The two icons' selected states are the shared mode flag that DataCallBack checks.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.Utils;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.HistoryData;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.BodyIndicatorsAdapter;
import com.briroza.nuskin.ui.widget.calendar.CalendarCard;
import com.briroza.nuskin.ui.widget.calendar.CalendarDialog;
import com.briroza.nuskin.ui.widget.calendar.CalendarHistory;
import com.briroza.nuskin.ui.widget.xlistview.XListView;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.Calendar;

/**
 * 历史数据页
 */
public class HistoricalDataActivity extends NuskinActivity implements View.OnClickListener {

    private ImageView mTopCalendar;
    private ImageView mTopAll;
    private BodyIndicatorsAdapter mAdapter;
    private XListView mListView;
    private DataCallBack mDataCallBack;

    private CalendarDialog mCalendarDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historical_data);
        // mAdapter and mDataCallBack must already be set by initViews at this point, because the
        // first page is requested straight away.
        NuskinHttp.get(this, mAdapter.getParam(), mDataCallBack);
    }

    @Override
    protected void initViews() {
        super.initViews();
        findViewById(R.id.back).setOnClickListener(this);
        mTopCalendar = (ImageView) findViewById(R.id.calendar);
        mTopCalendar.setOnClickListener(this);
        mTopAll = (ImageView) findViewById(R.id.all);
        mTopAll.setSelected(true);
        mTopAll.setOnClickListener(this);
        mAdapter = new BodyIndicatorsAdapter(this);
        mAdapter.setType(BodyIndicatorsAdapter.TYPE_WIDTH_DATE);
        mListView = (XListView) findViewById(R.id.list);
        mListView.setXListViewListener(mListener);
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(false);
        mListView.setAdapter(mAdapter);

        // One callback instance serves the first load, refresh and load-more.
        mDataCallBack = new DataCallBack(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.all:
                if (!mTopAll.isSelected()) {
                    mTopAll.setSelected(true);
                    mTopCalendar.setSelected(false);
                    // Returning to "all" resets to page zero, so the reply replaces the calendar
                    // day's rows.
                    mAdapter.resetPagerNumber();
                    NuskinHttp.get(this, mAdapter.getParam(), mDataCallBack);
                }
                break;
            case R.id.calendar:
                if (!mTopCalendar.isSelected()) {
                    mTopCalendar.setSelected(true);
                    mTopAll.setSelected(false);
                    mListView.setPullLoadEnable(false);
                    mListView.setPullRefreshEnable(false);
                }
                // The dialog opens on every tap, even when calendar mode is already on, so another
                // day can be chosen.
                showCalendarDialog();
                break;
        }
    }

    public void showCalendarDialog() {
        mCalendarDialog = new CalendarDialog(this);
        mCalendarDialog.setCanceledOnTouchOutside(true);
        mCalendarDialog.setCalendarItemCLickListener(new CalendarCard.CalendarItemCLickListener() {
            @Override
            public void clickDate(Calendar calendar) {
                // The selected day is sent as epoch milliseconds.
                getCalendarData(calendar.getTimeInMillis());
                mCalendarDialog.dismiss();
                mCalendarDialog = null;
            }
        });
        mCalendarDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清除日历上的选中历史
        CalendarHistory.getCalendarHistory().clear();
    }

    public void getCalendarData(long time) {
        try {
            NuskinHttp.get(this, getCalendarParam(time), new HttpCallBack(this) {
                @Override
                public void onSuccess(String s) {
                    HistoryData data = JSON.parseObject(s, HistoryData.class);
                    // A day's data replaces the list, and the page number is left as it is.
                    mAdapter.setData(data.lstModuleIndicatorsDay);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private String getCalendarParam(long time) {
        // The picked time goes in the query parameter "seachTime".
        String param = "?seachTime=" + time;
        return Utils.plusString(new String[]{Url.getHistoryData(), param});
    }

    private XListView.IXListViewListener mListener = new XListView.IXListViewListener() {
        @Override
        public void onRefresh() {
            mAdapter.resetPagerNumber();
            NuskinHttp.get(HistoricalDataActivity.this, mAdapter.getParam(), mDataCallBack);
        }

        @Override
        public void onLoadMore() {
            NuskinHttp.get(HistoricalDataActivity.this, mAdapter.getParam(), mDataCallBack);
        }
    };

    private class DataCallBack extends HttpCallBack {
        public DataCallBack(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(String s) {
            HistoryData data = JSON.parseObject(s, HistoryData.class);
            // The page number still advances in this case, and the pull gestures are turned off
            // again at the end.
            if (mTopCalendar.isSelected()) {
                // A page that arrives once calendar mode is on is not shown over the picked day.
            } else if (mAdapter.getPagerNumber() == 0) {
                mAdapter.setData(data.lstModuleIndicatorsDay);
            } else {
                mAdapter.plusData(data.lstModuleIndicatorsDay);
            }
            mAdapter.plusPagerNumber();
            // Example: 20 rows shown with a total of 20 ends paging; 10 of 20 keeps load-more on.
            if (mAdapter.getCount() >= data.countModuleIndicatorsDay) {
                mListView.setPullLoadEnable(false);
                mListView.setEnd();
            } else {
                mListView.setPullLoadEnable(true);
            }
            mListView.setPullRefreshEnable(true);
            mListView.stopRefresh();
            mListView.stopLoadMore();

            // Calendar mode overrides the settings above, so no pull gesture works while one day
            // is shown.
            if (mTopCalendar.isSelected()) {
                mListView.setPullLoadEnable(false);
                mListView.setPullRefreshEnable(false);
            }
        }
    }
}
