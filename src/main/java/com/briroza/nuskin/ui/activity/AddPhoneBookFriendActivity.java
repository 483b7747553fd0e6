/*
 * Shows a searchable, paged list of users returned by the search-by-phone endpoint, and loads it
 * only once the contacts permissions are granted. onResume checks the permission and either loads
 * at once or asks for it, and onRequestPermissionsResult loads after a grant. Every request posts
 * the adapter's getParam() body and answers into the one shared mHttpCallBack. The adapter holds
 * the search key, page number and loading-more flag. The search box, pull-to-refresh and load-more
 * all change that adapter state before posting, and the callback reads the flag to decide whether
 * a page replaces the list or is appended to it.
 */
package com.briroza.nuskin.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import com.briroza.nuskin.ui.adapter.PhoneBookFriendAdapter;
import com.briroza.nuskin.ui.widget.SearchEdit;
import com.briroza.nuskin.ui.widget.xlistview.XListView;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

public class AddPhoneBookFriendActivity extends NuskinActivity {

    private static final String TAG = AddPhoneBookFriendActivity.class.getSimpleName();

    private PhoneBookFriendAdapter mAdapter;

    private XListView mListView;
    private StatusView mStatusView;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles only this code
     * and hands any other code to the superclass.
     */
    public static final int WRITE_CONTACTS = 1;
    /** The permission is asked for once a screen, so a denial does not bring the prompt back. */
    private boolean mPermissionRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_phone_book_friend);
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);

        SearchEdit search = (SearchEdit) findViewById(R.id.search);
        search.setCallBack(mSearchCallBack);

        // The adapter owns the paging state and builds the request body, so it must exist before
        // any search, refresh or permission result can trigger a load.
        mAdapter = new PhoneBookFriendAdapter(this);

        mListView = (XListView) findViewById(R.id.list);
        mListView.setXListViewListener(mListListener);
        mListView.setAdapter(mAdapter);
        mStatusView = (StatusView) findViewById(R.id.status_view);
    }

    /**
     * when search
     */
    private SearchEdit.CallBack mSearchCallBack = new SearchEdit.CallBack() {
        @Override
        public void onSearch(String keyName) {
            // The new key is stored first because getPhoneBookFriend builds its body from the
            // adapter and restarts from the first page.
            mAdapter.setParamKey(keyName);
            getPhoneBookFriend();
        }

        @Override
        public void onCancel() {
            // Cancelling clears the key with an empty string and reloads, so the list returns to
            // the unfiltered search.
            mAdapter.setParamKey("");
            getPhoneBookFriend();
        }
    };

    /**
     * when list refreshes or loads more
     */
    private XListView.IXListViewListener mListListener = new XListView.IXListViewListener() {

        @Override
        public void onRefresh() {
            // Clearing the flag and resetting the page makes onSuccess replace the list instead of
            // appending. Unlike getPhoneBookFriend, this path neither checks for an empty body nor
            // shows the loading view.
            mAdapter.setLoadingMoreState(false);
            mAdapter.resetPagerNumber();
            String param = mAdapter.getParam();
            NuskinHttp.post(AddPhoneBookFriendActivity.this, Url.searchUserByPhone(), param, mHttpCallBack);
        }

        @Override
        public void onLoadMore() {
            // The page number is not reset here: onSuccess advanced it after the last page, so
            // this request asks for the following page, and the set flag makes the result append.
            mAdapter.setLoadingMoreState(true);
            String param = mAdapter.getParam();
            NuskinHttp.post(AddPhoneBookFriendActivity.this, Url.searchUserByPhone(), param, mHttpCallBack);
        }
    };

    /**
     * Both permissions are requested together, but onResume checks only index 0, WRITE_CONTACTS,
     * to decide whether to load.
     */
    String[] permissions = new String[]{Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CONTACTS};

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so once permission is held the list is reloaded from page one
        // each time the screen returns.
        if (ContextCompat.checkSelfPermission(this, permissions[0])
                != PackageManager.PERMISSION_GRANTED) {
            if (!mPermissionRequested) {
                mPermissionRequested = true;
                ActivityCompat.requestPermissions(this, permissions, WRITE_CONTACTS);
            }
        } else {
            getPhoneBookFriend();
        }
    }

    private void getPhoneBookFriend() {
        // An empty body means there is nothing to search for: the method logs and returns without
        // showing the loading view or sending a request.
        mAdapter.setLoadingMoreState(false);
        mAdapter.resetPagerNumber();
        String param = mAdapter.getParam();
        if (TextUtils.isEmpty(param)) {
            Log.i(TAG, "getPhoneBookFriend param is null");
            return;
        }

        // The loading view is shown only on this path, and onError checks its visibility to decide
        // whether to show the error state there.
        mStatusView.showLoading();
        NuskinHttp.post(this, Url.searchUserByPhone(), param, mHttpCallBack);
    }

    private HttpCallBack mHttpCallBack = new HttpCallBack(this) {

        @Override
        public boolean onError(String error, int errorCode, Exception e) {
            // Pull-to-refresh is re-enabled so the user can retry after a failure. The error
            // replaces only the loading view; a refresh or load-more leaves the list shown.
            if (mStatusView.getVisibility() == View.VISIBLE) {
                mStatusView.showError();
            }
            mListView.setPullRefreshEnable(true);
            mListView.stopLoadMore();
            mListView.stopRefresh();
            return super.onError(error, errorCode, e);
        }

        @Override
        public void onSuccess(String result) {
            // lstUserVO is the page of users and totalFriends is the server's total, which is used
            // below to decide whether more pages remain.
            FriendListMaker friendListMaker = JSON.parseObject(result, FriendListMaker.class);
            if (mAdapter.isLoadingMoreState()) {
                mAdapter.plusData(friendListMaker.lstUserVO);
            } else {
                mAdapter.setData(friendListMaker.lstUserVO);
            }
            // The page number advances only after a successful response, so a failed load-more
            // asks for the same page again.
            mAdapter.plusPagerNumber();

            mStatusView.dismiss();
            mListView.setPullRefreshEnable(true);
            // Example: with totalFriends 25, a count of 20 keeps load-more on, and a count of 25
            // turns it off and marks the end. An empty result with a total of 0 also counts as the
            // end.
            if (mAdapter.getCount() >= friendListMaker.totalFriends) {
                mListView.setPullLoadEnable(false);
                mListView.setEnd();
            } else {
                mListView.setPullLoadEnable(true);
            }
            // Both indicators are stopped because it is not recorded whether a refresh or a
            // load-more started the request.
            mListView.stopLoadMore();
            mListView.stopRefresh();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == WRITE_CONTACTS) {
            // The list loads only if every result is granted; an empty result array also passes
            // this check, since 0 equals its length.
            int permissionNumber = 0;
            for (int i = 0; i < grantResults.length; i++) {
                if ((grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                    permissionNumber++;
                }
            }
            if (permissionNumber == grantResults.length) {
                getPhoneBookFriend();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
