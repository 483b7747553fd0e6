/*
 * Shows the paged history of points exchanges. It loads the first page on create and reloads it
 * whenever the window regains focus while a stored refresh flag is set. Refresh resets the
 * adapter's page number and clears its loading-more flag, while load-more only sets the flag. Both
 * then call getData, whose reply replaces or extends the list accordingly. A successful load
 * clears the flag and turns load-more off once the adapter holds at least the server total.
 */
package com.briroza.nuskin.ui.activity;

import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.StatusView;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.exchanged.GiftMaker;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.PointsExchangeHistoryAdapter;
import com.briroza.nuskin.ui.widget.xlistview.XListView;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

public class PointsExchangeHistoryActivity extends NuskinActivity {
    /**
     * SharedPreferences key for the boolean that asks this screen to reload from the first page
     * when it next gains focus.
     */
    public static final String KEY_NEED_REFRESH = "key_refresh_point_exchanged_history";

    private PointsExchangeHistoryAdapter mAdapter;
    private StatusView mStatusView;
    private XListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_points_extchange_history);
        // Needs initViews to have already assigned mStatusView and mAdapter, as both are used
        // right away.
        mStatusView.showLoading();
        getData();
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);
        mAdapter = new PointsExchangeHistoryAdapter(this);
        mListView = (XListView) findViewById(R.id.list);
        mListView.setXListViewListener(mListListener);
        mListView.setAdapter(mAdapter);
        mStatusView = (StatusView) findViewById(R.id.status_view);
    }

    private XListView.IXListViewListener mListListener = new XListView.IXListViewListener() {
        @Override
        public void onRefresh() {
            refreshData();
        }

        @Override
        public void onLoadMore() {
            loadData();
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flag stays true until a load succeeds, because onError leaves it untouched, so a
        // failed reload is tried again on the next focus gain.
        boolean needRefresh = mSharedPreferences.getBoolean(KEY_NEED_REFRESH, false);
        if(hasFocus && needRefresh){
            refreshData();
        }
    }

    private void refreshData(){
        mAdapter.resetPagerNumber();
        mAdapter.setLoadingMoreState(false);
        getData();
    }

    private void loadData(){
        mAdapter.setLoadingMoreState(true);
        getData();
    }

    private void getData() {
        String param = mAdapter.getParam();
        NuskinHttp.post(this, Url.exchangeGiftHistory(), param, new HttpCallBack(this) {
            @Override
            public boolean onError(String msg, int op, Exception e) {
                mListView.setPullRefreshEnable(true);
                mListView.stopLoadMore();
                mListView.stopRefresh();
                mStatusView.dismiss();
                return super.onError(msg, op, e);
            }

            @Override
            public void onSuccess(String data) {
                mStatusView.dismiss();
                // Cleared after any successful page, including a load-more page.
                saveBoolean(KEY_NEED_REFRESH, false);
                GiftMaker maker = JSON.parseObject(data, GiftMaker.class);
                if (mAdapter.isLoadingMoreState()) {
                    mAdapter.plusData(maker.getList());
                } else {
                    mAdapter.setData(maker.getList(), true);
                }
                // Advanced only on success, so after an error the same page is requested again.
                mAdapter.plusPagerNumber();

                mListView.setPullRefreshEnable(true);
                // Once the adapter count reaches maker.count, for example 12 of 12, no further
                // pages are offered and the list shows its end state.
                if (mAdapter.getCount() >= maker.count) {
                    mListView.setPullLoadEnable(false);
                    mListView.setEnd();
                } else {
                    mListView.setPullLoadEnable(true);
                }
                mListView.stopLoadMore();
                mListView.stopRefresh();
            }
        });
    }
}
