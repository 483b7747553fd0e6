/*
 * Lists a user's daily records in a paged, pull-to-refresh XListView, showing the viewer's own
 * records or another user's depending on the activity_type extra. The adapter owns the page number
 * and request parameters. onResume reloads through refreshDate, while pull-to-refresh and
 * load-more go through getDailyRecordList. Both responses land in updateListStatus, which replaces
 * or appends data, advances the page and decides whether more can be loaded. Tapping a record
 * opens its detail screen, and the praise flag returned from there is written back into the tapped
 * record.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.DailyRecord;
import com.briroza.nuskin.model.exchanged.DailyRecordResult;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.CateDailyRecordAdapter;
import com.briroza.nuskin.ui.widget.xlistview.XListView;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

/**
 * 显示当前分类下的所有日志
 */
public class CateListDailyRecordActivity extends NuskinActivity implements AdapterView.OnItemClickListener {

    private XListView mListView;
    private CateDailyRecordAdapter mAdapter;

    /**
     * Record last tapped in the list; onActivityResult updates its isPraise and then notifies the
     * adapter.
     */
    private DailyRecord mDailyRecord;

    public String mHeaderPic;
    public String mName;
    public int mSex;

    private String mUserId;

    public int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mine_friend_circle_home);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground, so the list reloads after coming back from the
        // detail screen as well as on first display.
        refreshDate();
    }

    @Override
    protected void initNecessaryData() {
        super.initNecessaryData();

        Intent intent = getIntent();
        mHeaderPic = intent.getStringExtra("headPic");
        mName = intent.getStringExtra("userName");
        mUserId = intent.getStringExtra("friendUserId");
        // Defaults to sex 1 and TYPE_MINE when the extras are absent; initViews reads these
        // fields, so this must run before it.
        mSex = intent.getIntExtra("sex", 1);
        mType = intent.getIntExtra("activity_type", CateDailyRecordAdapter.TYPE_MINE);
    }

    @Override
    protected void initViews() {
        super.initViews();

        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);

        if (mType == CateDailyRecordAdapter.TYPE_OTHERS) {
            topBar.setText(R.string.friend_journal);
        }

        mAdapter = new CateDailyRecordAdapter(this, mType);
        mAdapter.setParamKey(mUserId);
        mAdapter.setHeader(mHeaderPic, mName, mSex);

        mListView = (XListView) findViewById(R.id.list);
        mListView.setXListViewListener(mListListener);

        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Built as a field initializer but only touches mAdapter when a callback fires, by which point
     * initViews has set it.
     */
    private XListView.IXListViewListener mListListener = new XListView.IXListViewListener() {
        @Override
        public void onRefresh() {
            mAdapter.setLoadingMoreState(false);
            // Refresh starts over: leaving load-more mode makes updateListStatus replace the data
            // rather than append it, and the page number restarts.
            mAdapter.resetPagerNumber();
            getDailyRecordList();
        }

        @Override
        public void onLoadMore() {
            // Load-more mode makes updateListStatus append the result to the records already
            // shown.
            mAdapter.setLoadingMoreState(true);
            getDailyRecordList();
        }
    };

    private void getDailyRecordList() {
        NuskinHttp.post(this, mAdapter.getParam(), "", mHttpCallBack);
    }

    private HttpCallBack mHttpCallBack = new HttpCallBack(this) {
        @Override
        public boolean onError(String errorMsg, int errorCode, Exception e) {
            // Ends both the refresh and load-more indicators so the list is usable again after a
            // failed request; data and page number stay unchanged.
            mListView.setPullRefreshEnable(true);
            mListView.stopLoadMore();
            mListView.stopRefresh();
            return super.onError(errorMsg, errorCode, e);
        }

        @Override
        public void onSuccess(String t) {
            DailyRecordResult result = JSON.parseObject(t, DailyRecordResult.class);
            updateListStatus(result);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position counts the list's own header views and the adapter's header rows, so
        // subtracting both turns it into an index into the records; a tap on any header gives a
        // negative index and is ignored.
        int numHeaders = mListView.getHeaderViewsCount() + mAdapter.getAdapterHeaderCount();
        position = position - numHeaders;
        if (position < 0) {
            return;
        }
        mDailyRecord = mAdapter.getItem(position);
        Intent intent = new Intent(this, DailyRecordDetailActivity.class);
        intent.putExtra("journalId", mDailyRecord.id);
        intent.putExtra("isPraise", mDailyRecord.isPraiseforBoolean());
        intent.putExtra("userId", mDailyRecord.userId);
        intent.putExtra("detail", JSON.toJSONString(mDailyRecord));
        intent.putExtra("key_header_clickable", false);
        startActivityForResult(intent, 20001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Nothing to update if no record has been opened yet, or if the detail screen returned no
        // intent.
        if (mDailyRecord == null) {
            return;
        }

        if (data == null) {
            return;
        }

        // Falls back to the record's current flag when the extra is absent; isPraise is stored as
        // 1 or 0.
        boolean isPraise = data.getBooleanExtra("isPraise", mDailyRecord.isPraiseforBoolean());
        mDailyRecord.isPraise = isPraise ? 1 : 0;
        mAdapter.notifyDataSetChanged();
    }

    public void refreshDate() {
        mAdapter.resetPagerNumber();
        mAdapter.setLoadingMoreState(false);
        NuskinHttp.post(this, mAdapter.getRefreshParam(), "", new HttpCallBack(CateListDailyRecordActivity.this) {
            @Override
            public boolean onError(String errorMsg, int errorCode, Exception e) {
                mListView.setPullRefreshEnable(true);
                return super.onError(errorMsg, errorCode, e);
            }

            @Override
            public void onSuccess(String t) {
                DailyRecordResult dateStruct = JSON.parseObject(t, DailyRecordResult.class);
                int dailyRecordCount = dateStruct.getDailyRecordCount();
                // Presets the page from the total count with integer division before
                // updateListStatus adds one: a count of 25 gives 24/10 = 2, then 3; a count of 10
                // gives 0, then 1; a count of 0 gives -1/10, which truncates to 0, then 1.
                mAdapter.setPagerNumber((dailyRecordCount - 1) / 10);
                updateListStatus(dateStruct);
            }
        });
    }

    private void updateListStatus(DailyRecordResult result) {
        // Load-more mode appends; otherwise the list is replaced, which is what a pull-to-refresh
        // and refreshDate both set up.
        if (mAdapter.isLoadingMoreState()) {
            mAdapter.plusData(result.list);
        } else {
            mAdapter.setData(result.list, true);
        }

        // Advances after every successful response, so the adapter's page number counts responses
        // since the last reset or preset.
        mAdapter.plusPagerNumber();

        mListView.setPullRefreshEnable(true);

        // Loading more is turned off once the adapter holds at least the server's total, for
        // example 20 records shown against a count of 20; with 19 shown it stays on.
        if (mAdapter.getRealCount() >= result.count) {
            mListView.setPullLoadEnable(false);
            mListView.setEnd();
        } else {
            mListView.setPullLoadEnable(true);
        }
        mListView.stopLoadMore();
        mListView.stopRefresh();
    }
}
