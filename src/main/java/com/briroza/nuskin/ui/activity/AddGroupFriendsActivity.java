/*
 * Lets the user pick friends for a group from a paged, searchable list of all their friends.
 * Friends already in the group arrive as a JSON array in KEY_FRIENDS and are marked as chosen. The
 * initial load, search, pull-to-refresh and load-more all post the adapter's paging parameters to
 * the same URL and share one callback, which appends or replaces rows depending on the adapter's
 * loading-more state. The top bar's right button returns the adapter's result under key_result
 * with RESULT_OK.
 */
package com.briroza.nuskin.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.StatusView;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.Friend;
import com.briroza.nuskin.model.exchanged.FriendListMaker;
import com.briroza.nuskin.model.exchanged.SelectFriendMaker;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.AddGroupFriendAdapter;
import com.briroza.nuskin.ui.widget.SearchEdit;
import com.briroza.nuskin.ui.widget.xlistview.XListView;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择好友的页面
 */
public class AddGroupFriendsActivity extends NuskinActivity {

    private static final String TAG = AddGroupFriendsActivity.class.getSimpleName();
    public static final String KEY_FRIENDS = "key_friends";
    private StatusView mStatusView;
    private XListView mListView;
    private AddGroupFriendAdapter mAdapter;
    /**
     * Friends already in the group; this stays an empty list when the extra is missing or empty.
     */
    private List<Friend> mAlreadyHaveFriend = new ArrayList<>();

    /**
     * Every request here uses this callback, so both paths must stop the list's refresh and
     * load-more indicators and dismiss the status view.
     */
    private HttpCallBack mHttpCallBack = new HttpCallBack(this) {
        @Override
        public boolean onError(String msg, int errCode, Exception e) {
            mListView.setPullRefreshEnable(true);
            mListView.stopLoadMore();
            mListView.stopRefresh();
            mStatusView.dismiss();
            if (!super.onError(msg, errCode, e)) {
                toast(R.string.get_friend_error);
            }
            return true;
        }

        @Override
        public void onSuccess(String response) {
            FriendListMaker maker = JSON.parseObject(response, FriendListMaker.class);
            SelectFriendMaker makerLocal = new SelectFriendMaker();
            // This is the same list object passed to makeStateFriendList below. That call swaps
            // its matching entries for the server's marked copies before makeByFriends reads it.
            makerLocal.friends = mAlreadyHaveFriend;

            // Load-more appends the page; the initial load, search and refresh replace the rows.
            if (mAdapter.isLoadingMoreState()) {
                mAdapter.plusData(maker.makeStateFriendList(mAlreadyHaveFriend));
            } else {
                mAdapter.setData(maker.makeStateFriendList(mAlreadyHaveFriend));
            }
            // Advances the page after each success, so the next load-more asks for the following
            // page.
            mAdapter.plusPagerNumber();
            mAdapter.setSelectFriendMaker(makerLocal.makeByFriends());
            mListView.setPullRefreshEnable(true);
            // Stops load-more once the row count reaches the server total. For example, a total of
            // 25 after pages of 20 and 5 gives 25 rows and ends the list; a total of 0 ends it
            // after the first response.
            if (mAdapter.getCount() >= maker.totalFriends) {
                mListView.setPullLoadEnable(false);
                mListView.setEnd();
            } else {
                mListView.setPullLoadEnable(true);
            }
            mListView.stopLoadMore();
            mListView.stopRefresh();
            mStatusView.dismiss();
        }
    };

    private XListView.IXListViewListener mListListener = new XListView.IXListViewListener() {
        @Override
        public void onRefresh() {
            // Clears the loading-more state and resets the page number, so the refreshed page
            // replaces the rows.
            mAdapter.setLoadingMoreState(false);
            mAdapter.resetPagerNumber();
            String param = mAdapter.getParam();
            NuskinHttp.post(AddGroupFriendsActivity.this, Url.getAllMyFriends(), param, mHttpCallBack);
        }

        @Override
        public void onLoadMore() {
            mAdapter.setLoadingMoreState(true);
            String param = mAdapter.getParam();
            NuskinHttp.post(AddGroupFriendsActivity.this, Url.getAllMyFriends(), param, mHttpCallBack);
        }
    };

    private SearchEdit.CallBack mSearchCallBack = new SearchEdit.CallBack() {
        @Override
        public void onSearch(String key) {
            // A new key restarts the query with a reset page; cancelling clears the key to an
            // empty string and reloads the same way.
            mAdapter.setParamKey(key);
            getFriends();
        }

        @Override
        public void onCancel() {
            mAdapter.setParamKey("");
            getFriends();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);
        Intent intent = getIntent();
        String friendsJson = intent.getStringExtra(KEY_FRIENDS);
        if (!TextUtils.isEmpty(friendsJson)) {
            // Parsed before getFriends runs, so the first response can already mark these friends.
            mAlreadyHaveFriend = JSON.parseArray(friendsJson, Friend.class);
        }

        getFriends();
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);

        SearchEdit search = (SearchEdit) findViewById(R.id.search);
        search.setCallBack(mSearchCallBack);
        mStatusView = (StatusView) findViewById(R.id.status_view);

        mAdapter = new AddGroupFriendAdapter(this);
        mListView = (XListView) findViewById(R.id.list);
        mListView.setXListViewListener(mListListener);
        mListView.setAdapter(mAdapter);


    }

    @Override
    public void onRightClick(View view) {
        super.onRightClick(view);
        Intent intent = new Intent();
        intent.putExtra("key_result", mAdapter.getResult());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void getFriends() {
        // a fresh query replaces the list instead of appending to it
        mAdapter.setLoadingMoreState(false);
        mAdapter.resetPagerNumber();
        String param = mAdapter.getParam();
        // With an empty parameter string, no request is sent and the loading view is not shown.
        if (TextUtils.isEmpty(param)) {
            Log.i(TAG, "param is null");
            return;
        }
        mStatusView.showLoading();
        NuskinHttp.post(this, Url.getAllMyFriends(), param, mHttpCallBack);
    }

}
