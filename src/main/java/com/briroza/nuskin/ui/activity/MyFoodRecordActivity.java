/*
 * Shows a paged food-record history in a pull-to-refresh list, either the user's own or a
 * friend's, chosen by the intent's type and friend id. The adapter holds the page counter and
 * builds each request. Every response goes through one DataCallBack, which replaces the list on
 * page zero and appends otherwise, advances the counter, and turns load-more on or off against the
 * server total. Pulls stay disabled until the first successful response. The top bar's right
 * button opens the advisory list using a cached advisory category.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.manager.AdvisoryManager;
import com.briroza.nuskin.model.AdvisoryCate;
import com.briroza.nuskin.model.FoodRecordHistory;
import com.briroza.nuskin.model.FoodRecordHistoryTotal;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.FoodRecordHistoryAdapter;
import com.briroza.nuskin.ui.widget.xlistview.XListView;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.ArrayList;
import java.util.List;

/**
 * description：程序配饮历史记录界面
 *
 */

public class MyFoodRecordActivity extends NuskinActivity {

    /**
     * Adapter page number of the first page; a response that arrives while the counter is at this
     * value replaces the list instead of appending to it.
     */
    public static final int PAGE_NUMBER_ZERO = 0;

    public static final int TYPE_MINE = 1;      //自己
    public static final int TYPE_FRIEND = 2;    //好友

    private XListView mListView;
    private FoodRecordHistoryAdapter mAdapter;
    private List<FoodRecordHistory> mRecordList;
    /**
     * Refresh resets the adapter's page counter so its response replaces the list; load-more keeps
     * the counter so its response is appended. Both post the adapter's current param through the
     * shared callback.
     */
    private XListView.IXListViewListener mListener = new XListView.IXListViewListener() {
        @Override
        public void onRefresh() {
            mAdapter.resetPagerNumber();
            NuskinHttp.post(MyFoodRecordActivity.this, mAdapter.getParam(), "", mDataCallBack);
        }

        @Override
        public void onLoadMore() {
            NuskinHttp.post(MyFoodRecordActivity.this, mAdapter.getParam(), "", mDataCallBack);
        }
    };
    /**
     * One callback shared by the first load, every refresh and every load-more; it is created in
     * initViews just before the first request.
     */
    private DataCallBack mDataCallBack;
    private LoadingDialog mLoadingDialog;
    private int mType;
    private String mAuthId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_food_record);

        // onRightClick later reads the advisory category from shared preferences, and only a
        // non-empty cached value lets it open the advisory list.
        AdvisoryManager.getInstance(this).getEatingAdvisoryKey(true);
        mRecordList = new ArrayList<FoodRecordHistory>();
    }

    @Override
    protected void initNecessaryData() {
        super.initNecessaryData();
        // A missing type defaults to TYPE_MINE, and a missing friendUserId leaves mAuthId null;
        // both are handed to the adapter in initViews.
        mType = getIntent().getIntExtra("activity_type", TYPE_MINE);
        mAuthId = getIntent().getStringExtra("friendUserId");
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);
        mAdapter = new FoodRecordHistoryAdapter(MyFoodRecordActivity.this);
        mAdapter.setAdapterType(mType);
        mAdapter.setAuthId(mAuthId);
        mListView = (XListView) findViewById(R.id.lv_content);
        mListView.setXListViewListener(mListener);
        // Both pulls start disabled and only a successful response turns them on, so a failed
        // first load leaves both off.
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(false);
        mListView.setAdapter(mAdapter);

        mLoadingDialog = LoadingDialog.show(MyFoodRecordActivity.this);
        mDataCallBack = new DataCallBack(this);
        NuskinHttp.post(this, mAdapter.getParam(), "", mDataCallBack);
    }

    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        String data = mSharedPreferences.getString("key_cache_eating_advisory_cate_info", "");
        if (TextUtils.isEmpty(data)) {
            dialog(R.string.get_advisory_error);
            return;
        }
        AdvisoryCate cate = JSON.parseObject(data, AdvisoryCate.class);
        Intent intent = new Intent(MyFoodRecordActivity.this, AdvisoryListActivity.class);
        intent.putExtra("id", cate.itemValue);
        intent.putExtra("cate_image", cate.itemNameB);
        startActivity(intent);
    }

    private class DataCallBack extends HttpCallBack {

        public DataCallBack(Context context) {
            super(context);
        }

        @Override
        public boolean onError(String error, int code, Exception e) {
            LoadingDialog.dismiss(mLoadingDialog);
            mListView.stopRefresh();
            mListView.stopLoadMore();
            return super.onError(error, code, e);
        }

        @Override
        public void onSuccess(String content) {
            LoadingDialog.dismiss(mLoadingDialog);
            FoodRecordHistoryTotal total = JSON.parseObject(content, FoodRecordHistoryTotal.class);
            mRecordList = total.getList();
            // The counter is read before plusPagerNumber runs, so zero here means this response is
            // the first page or follows a refresh.
            if (mAdapter.getPagerNumber() == PAGE_NUMBER_ZERO) {
                mAdapter.setData(mRecordList);
            } else {
                mAdapter.plusData(mRecordList);
            }
            mAdapter.plusPagerNumber();
            // The total arrives as a string, and Integer.valueOf throws NumberFormatException if
            // it is not numeric. Example: with total "25" and pages of 10, counts 10 and 20 keep
            // load-more on; at 25 load-more is disabled and the list is marked as ended.
            if (mAdapter.getCount() >= Integer.valueOf(total.getTotal())) {
                mListView.setPullLoadEnable(false);
                mListView.setEnd();
            } else {
                mListView.setPullLoadEnable(true);
            }
            mListView.setPullRefreshEnable(true);
            mListView.stopRefresh();
            mListView.stopLoadMore();
        }
    }
}
