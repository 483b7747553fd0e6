/*
 * Shows a paged list of gifts that can be exchanged for points, and forwards store-selection
 * results to the exchange dialog held by the adapter. Pull-to-refresh and load-more both go
 * through getData. The adapter's loading-more flag and page number decide whether the reply
 * replaces or extends the list, and which page is requested next. A successful reply compares the
 * adapter's item count with the server total to turn load-more off at the end. The top bar's right
 * button opens the exchange history screen.
 */
package com.briroza.nuskin.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.StatusView;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.exchanged.GiftMaker;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.PointsExchangeAdapter;
import com.briroza.nuskin.ui.widget.dialog.ExchangePointDialog;
import com.briroza.nuskin.ui.widget.xlistview.XListView;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

public class PointsExchangeActivity extends NuskinActivity {
    private static final String TAG = "PointsExchangeActivity";
    /**
     * Request code whose OK result is handed to the adapter's ExchangePointDialog rather than
     * handled here.
     */
    public static final int REQUEST_SELECT_STORE = 2;

    private PointsExchangeAdapter mAdapter;
    private StatusView mStatusView;
    private XListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_points_extchange);
        // Relies on initViews having assigned mStatusView and mAdapter by this point, since both
        // are used here before any other setup.
        mStatusView.showLoading();
        getData();
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);
        mAdapter = new PointsExchangeAdapter(this);
        mListView = (XListView) findViewById(R.id.list);
        mListView.setXListViewListener(mListListener);
        mListView.setAdapter(mAdapter);
        mStatusView = (StatusView) findViewById(R.id.status_view);
    }

    private XListView.IXListViewListener mListListener = new XListView.IXListViewListener() {
        @Override
        public void onRefresh() {
            mAdapter.resetPagerNumber();
            mAdapter.setLoadingMoreState(false);
            getData();
        }

        @Override
        public void onLoadMore() {
            // With the flag set, onSuccess appends the page; the page number is not reset, so
            // getParam asks for the page after the last one loaded.
            mAdapter.setLoadingMoreState(true);
            getData();
        }
    };

    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        startActivity(new Intent(this, PointsExchangeHistoryActivity.class));
    }

    private void getData() {
        String param = mAdapter.getParam();
        NuskinHttp.post(this, Url.getGiftList(), param, new HttpCallBack(this) {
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
                GiftMaker maker = JSON.parseObject(data, GiftMaker.class);
                if (mAdapter.isLoadingMoreState()) {
                    mAdapter.plusData(maker.getList());
                } else {
                    mAdapter.setData(maker.getList(), true);
                }
                // Advanced only on success, so a failed request asks for the same page again next
                // time.
                mAdapter.plusPagerNumber();

                mListView.setPullRefreshEnable(true);
                // For example, with a server total of 25 and 10 items per page, a count of 20
                // keeps load-more on; the third reply brings the count to 25, which turns it off
                // and marks the end.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are logged and dropped before the request code is looked at.
        if(resultCode != Activity.RESULT_OK){
            Log.i(TAG, "onActivityResult: result is not ok");
            return;
        }
        switch (requestCode) {
            case REQUEST_SELECT_STORE:
                ExchangePointDialog dialog = mAdapter.getDialog();
                // No dialog is there to receive the chosen store, so the result is discarded.
                if(dialog == null){
                    Log.i(TAG, "onActivityResult: dialog is null");
                    return;
                }
                dialog.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                break;
        }
    }
}
