/*
 * Lists friend applications and searches users by keyword, using one adapter and one list for
 * both. The adapter's type picks the request: the search type posts the adapter's param to the
 * keyword-search URL, while the apply type posts the param value with an empty body. Every
 * response lands in mHttpCallBack, which appends when the adapter is in loading-more state and
 * replaces otherwise. It then advances the page counter and compares the row count with the server
 * total. Each onResume clears the list and reloads from the first page, and cancelling a search
 * switches back to the application list.
 */
package com.briroza.nuskin.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.StatusView;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.exchanged.FriendListMaker;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.NewFriendAdapter;
import com.briroza.nuskin.ui.widget.SearchEdit;
import com.briroza.nuskin.ui.widget.xlistview.XListView;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

public class NewFriendActivity extends NuskinActivity {

    private XListView mListView;
    private NewFriendAdapter mAdapter;
    private StatusView mStatusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_friend);
        initApplyFriendListParam();
        updateUnReadFriendApply();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting the loading-more flag and the page counter before clearing makes the reload
        // replace the list rather than append to it. The status view covers the empty list until
        // the response arrives.
        mAdapter.setLoadingMoreState(false);
        mAdapter.resetPagerNumber();
        mAdapter.clear();
        String param = mAdapter.getParam();
        mStatusView.showLoading();
        if (mAdapter.getAdapterType() == NewFriendAdapter.TYPE_SEARCH) {
            NuskinHttp.post(NewFriendActivity.this, Url.searchUserByKeyWord(), param, mHttpCallBack);
        } else {
            NuskinHttp.post(NewFriendActivity.this, param, "", mHttpCallBack);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);

        SearchEdit search = (SearchEdit) findViewById(R.id.search);
        search.setCallBack(mSearchCallBack);

        mStatusView = (StatusView) findViewById(R.id.status_view);
        mAdapter = new NewFriendAdapter(NewFriendActivity.this);
        mAdapter.setAdapterType(NewFriendAdapter.TYPE_SEARCH);
        mListView = (XListView) findViewById(R.id.list);
        mListView.setXListViewListener(mListListener);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Refresh drops the loading-more flag and resets paging so the result replaces the list.
     * Load-more sets the flag and keeps the counter so the next page is appended. Both route by
     * adapter type the same way onResume does.
     */
    private XListView.IXListViewListener mListListener = new XListView.IXListViewListener() {
        @Override
        public void onRefresh() {
            mAdapter.setLoadingMoreState(false);
            mAdapter.resetPagerNumber();
            String param = mAdapter.getParam();
            if (mAdapter.getAdapterType() == NewFriendAdapter.TYPE_SEARCH) {
                NuskinHttp.post(NewFriendActivity.this, Url.searchUserByKeyWord(), param, mHttpCallBack);
            } else {
                NuskinHttp.post(NewFriendActivity.this, param, "", mHttpCallBack);
            }
        }

        @Override
        public void onLoadMore() {
            mAdapter.setLoadingMoreState(true);
            String param = mAdapter.getParam();
            if (mAdapter.getAdapterType() == NewFriendAdapter.TYPE_SEARCH) {
                NuskinHttp.post(NewFriendActivity.this, Url.searchUserByKeyWord(), param, mHttpCallBack);
            } else {
                NuskinHttp.post(NewFriendActivity.this, param, "", mHttpCallBack);
            }
        }
    };

    /**
     * Shared by every list request on this screen, so the adapter's loading-more flag as it stands
     * when the response arrives decides between replacing and appending.
     */
    private HttpCallBack mHttpCallBack = new HttpCallBack(this) {
        @Override
        public boolean onError(String error, int errorno, Exception e) {
            // The error replaces only the loading view; a refresh or load-more leaves the list shown.
            if (mStatusView.getVisibility() == View.VISIBLE) {
                mStatusView.showError();
            }
            mListView.setPullRefreshEnable(true);
            mListView.stopLoadMore();
            mListView.stopRefresh();
            return super.onError(error, errorno, e);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onSuccess(String content) {
            FriendListMaker list = JSON.parseObject(content, FriendListMaker.class);
            if (mAdapter.isLoadingMoreState()) {
                mAdapter.plusData(list.lstUserVO);
            } else {
                mAdapter.setData(list.lstUserVO, true);
            }
            mAdapter.plusPagerNumber();
            mStatusView.dismiss();
            mListView.setPullRefreshEnable(true);
            // Example: with totalFriends 30 and 20 users shown, load-more stays on; once 30 or
            // more are shown it is disabled and the list is marked as ended.
            if (mAdapter.getCount() >= list.totalFriends) {
                mListView.setPullLoadEnable(false);
                mListView.setEnd();
            } else {
                mListView.setPullLoadEnable(true);
            }
            mListView.stopLoadMore();
            mListView.stopRefresh();
        }
    };

    private SearchEdit.CallBack mSearchCallBack = new SearchEdit.CallBack() {
        @Override
        public void onSearch(String keyword) {
            // State is reset before the emptiness check, so an empty param still leaves the
            // adapter on the search type at page zero, with no request sent and the status view
            // unchanged.
            mAdapter.setLoadingMoreState(false);
            mAdapter.resetPagerNumber();
            mAdapter.setAdapterType(NewFriendAdapter.TYPE_SEARCH);
            mAdapter.setParamKey(keyword);
            String params = mAdapter.getParam();
            if (TextUtils.isEmpty(params)) {
                return;
            }
            mStatusView.showLoading();
            NuskinHttp.post(NewFriendActivity.this, Url.searchUserByKeyWord(), params, mHttpCallBack);
        }

        @Override
        public void onCancel() {
            // The search rows are removed before the application list is requested, so none of
            // them remain under the loading view.
            mAdapter.clear();
            getApplyFriendList();
        }
    };

    /**
     * Does the same setup as initApplyFriendListParam and then sends the request at once; it
     * leaves the loading-more flag as it was.
     */
    private void getApplyFriendList() {
        mAdapter.resetPagerNumber();
        mAdapter.setAdapterType(NewFriendAdapter.TYPE_APPLY);
        mAdapter.setUrl(Url.getApplyFriendList());
        String params = mAdapter.getParam();
        mStatusView.showLoading();
        NuskinHttp.post(NewFriendActivity.this, params, "", mHttpCallBack);
    }

    /**
     * Only prepares the adapter for the application list; the request itself is sent from
     * onResume.
     */
    private void initApplyFriendListParam() {
        mAdapter.resetPagerNumber();
        mAdapter.setAdapterType(NewFriendAdapter.TYPE_APPLY);
        mAdapter.setUrl(Url.getApplyFriendList());
    }

    /**
     * description：更新未读好友申请数量
     *
     */
    private void updateUnReadFriendApply() {
        // Clears the stored new-friend flag locally, then sends a GET to the unread-apply URL with
        // no callback, so its result is not handled here.
        saveBoolean("key_has_new_friends", false);
        NuskinHttp.get(NewFriendActivity.this, Url.updateUnReadFriendApply(), null);
    }
}
