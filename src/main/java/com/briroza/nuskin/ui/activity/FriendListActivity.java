/*
 * Lists the user's friends, paged through FriendListAdapter, which keeps the page number, search
 * key, request parameters and a loading-more flag. Every onResume, search and cancel restarts at
 * the first page. Pull-to-refresh also starts over, while load-more asks for the adapter's current
 * page. All requests share mHttpCallBack, which uses the loading-more flag to choose between
 * replacing and appending rows. It then advances the page number and turns load-more on or off
 * against the server's friend total.
 */
package com.briroza.nuskin.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.StatusView;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.exchanged.FriendListMaker;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.FriendListAdapter;
import com.briroza.nuskin.ui.widget.SearchEdit;
import com.briroza.nuskin.ui.widget.xlistview.XListView;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

/**
 * 我的好友页
 */
public class FriendListActivity extends NuskinActivity {

    public static final String KEY_HAS_NEW_FRIEND = "key_has_new_friends";
    private static final String TAG = "FriendListActivity";

    private FriendListAdapter mAdapter;

    private XListView mListView;
    private StatusView mStatusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_list);
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);

        SearchEdit search = (SearchEdit) findViewById(R.id.search);
        search.setCallBack(mSearchCallBack);

        mStatusView = (StatusView) findViewById(R.id.status_view);
        mAdapter = new FriendListAdapter(this);
        mListView = (XListView) findViewById(R.id.list);
        mListView.setXListViewListener(mListListener);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The new-friend flag is read from shared preferences every time the screen resumes and
        // passed to the adapter.
        boolean flag = mSharedPreferences.getBoolean(KEY_HAS_NEW_FRIEND, false);
        mAdapter.setLoadingMoreState(false);
        mAdapter.hasNewFriend(flag);
        // Each resume reloads from page one, so changes made on other screens show up on return.
        getFriends();
    }

    /**
     * 获取好友列表
     */
    private void getFriends() {
        mAdapter.resetPagerNumber();
        String params = mAdapter.getParam();
        // With no parameters, the loading view is never shown and no request is sent.
        if (TextUtils.isEmpty(params)) {
            Log.i(TAG, "param is null");
            return;
        }
        mStatusView.showLoading();
        NuskinHttp.post(this, Url.getAllMyFriends(), params, mHttpCallBack);
    }

    private HttpCallBack mHttpCallBack = new HttpCallBack(this) {

        @Override
        public boolean onError(String msg, int errorNo, Exception e) {
            mListView.setPullRefreshEnable(true);
            mListView.stopLoadMore();
            mListView.stopRefresh();
            // The error replaces only the loading view; a refresh or load-more leaves the list shown.
            if (mStatusView.getVisibility() == View.VISIBLE) {
                mStatusView.showError();
            }
            return super.onError(msg, errorNo, e);
        }

        @Override
        public void onSuccess(String s) {
            mStatusView.dismiss();
            FriendListMaker makder = JSON.parseObject(s, FriendListMaker.class);
            // The flag set by onLoadMore decides between appending this page and replacing the
            // whole list.
            if (mAdapter.isLoadingMoreState()) {
                mAdapter.plusData(makder.lstUserVO);
            } else {
                mAdapter.setData(makder.lstUserVO, true);
            }
            // The page number moves forward after every success, so the next load-more requests
            // the following page.
            mAdapter.plusPagerNumber();
            mListView.setPullRefreshEnable(true);
            // One row of the adapter count is left out of the comparison. For example, 21 rows
            // with 20 total friends reaches the end and turns load-more off.
            if (mAdapter.getCount() - 1 >= makder.totalFriends) {
                mListView.setPullLoadEnable(false);
                mListView.setEnd();
            } else {
                mListView.setPullLoadEnable(true);
            }
            mListView.stopLoadMore();
            mListView.stopRefresh();
        }
    };


    private XListView.IXListViewListener mListListener = new XListView.IXListViewListener() {
        @Override
        public void onRefresh() {
            // A refresh goes back to page one and clears the loading-more flag, so the response
            // replaces the list.
            mAdapter.resetPagerNumber();
            mAdapter.setLoadingMoreState(false);
            String param = mAdapter.getParam();
            NuskinHttp.post(FriendListActivity.this, Url.getAllMyFriends(), param, mHttpCallBack);
        }

        @Override
        public void onLoadMore() {
            // The parameters are built before the flag is set, using the page number that the last
            // success advanced to.
            String param = mAdapter.getParam();
            mAdapter.setLoadingMoreState(true);
            NuskinHttp.post(FriendListActivity.this, Url.getAllMyFriends(), param, mHttpCallBack);
        }
    };

    private SearchEdit.CallBack mSearchCallBack = new SearchEdit.CallBack() {
        @Override
        public void onSearch(String text) {
            mAdapter.setParamKey(text);
            mAdapter.setLoadingMoreState(false);
            getFriends();
        }

        @Override
        public void onCancel() {
            // Cancelling empties the list and the search key right away, then reloads the
            // unfiltered first page.
            mAdapter.clear();
            mAdapter.setParamKey("");
            mAdapter.setLoadingMoreState(false);
            getFriends();
        }
    };

}
