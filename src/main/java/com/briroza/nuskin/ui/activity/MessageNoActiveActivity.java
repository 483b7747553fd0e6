/*
 * Shows a paged list of inactive-product messages and opens a detail screen for the tapped one. On
 * every resume a fresh adapter is built and the first page requested. The pull listener sends
 * refresh and load-more requests with the adapter's param, and one DataCallBack handles all
 * responses: it replaces the list on page zero, appends otherwise, and advances the page. Tapping
 * an unread item first posts a read-status change, then passes the message id on.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.MessageList;
import com.briroza.nuskin.model.MessageListTotal;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.MessageListAdapter;
import com.briroza.nuskin.ui.widget.xlistview.XListView;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc: 未激活消息列表
 */
public class MessageNoActiveActivity extends NuskinActivity implements AdapterView.OnItemClickListener {
    private LoadingDialog mLoadingDialog;
    private XListView mListView;
    private MessageListAdapter mAdapter;
    private DataCallBack mDataCallBack;
    /**
     * Holds only the last page received; onSuccess overwrites it before handing it to the adapter.
     */
    private List<MessageList> messageList;
    public static final int PAGE_NUMBER_ZERO = 0;
    /**
     * Passed as both adapter constructor arguments; the question list passes "0" here instead.
     */
    private final String IS_QUESTION = "1";
    /**
     * An item whose read flag equals this string gets a read-status request when tapped.
     */
    private final String IS_READ = "0";
    /**
     * Key for the intent extra and for the JSON body of read-status requests; the detail screen
     * reads its extra by this name.
     */
    public static final String ID = "id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_no_active);
        this.messageList = new ArrayList<>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter, list setup and first-page request are rebuilt on every resume, so returning
        // from a detail reloads from page zero. Pull actions stay disabled until the first
        // response or failure arrives.
        mAdapter = new MessageListAdapter(this, IS_QUESTION, IS_QUESTION);
        mListView = (XListView) findViewById(R.id.lv_content);
        mListView.setXListViewListener(mListener);
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(false);

        mListView.setAdapter(mAdapter);
        mLoadingDialog = LoadingDialog.show(this);
        mDataCallBack = new DataCallBack(this);
        NuskinHttp.post(this, Url.getMessageList(), mAdapter.getParam(), mDataCallBack);
        mListView.setOnItemClickListener(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);
    }

    /**
     * Refresh resets the adapter's page number before asking, so the response replaces the list;
     * load more sends the page number that the last success advanced to.
     */
    private XListView.IXListViewListener mListener = new XListView.IXListViewListener() {
        @Override
        public void onRefresh() {
            mAdapter.resetPagerNumber();
            NuskinHttp.post(MessageNoActiveActivity.this, Url.getMessageList(), mAdapter.getParam(), mDataCallBack);
        }

        @Override
        public void onLoadMore() {
            NuskinHttp.post(MessageNoActiveActivity.this, Url.getMessageList(), mAdapter.getParam(), mDataCallBack);
        }
    };

    /**
     * Shared by the first load, refresh and load more, so it tells them apart only by the
     * adapter's page number.
     */
    private class DataCallBack extends HttpCallBack {
        public DataCallBack(Context context) {
            super(context);
        }

        @Override
        public boolean onError(String message, int errorCode, Exception e) {
            LoadingDialog.dismiss(mLoadingDialog);
            mListView.setPullRefreshEnable(true);
            mListView.stopRefresh();
            mListView.stopLoadMore();
            return super.onError(message, errorCode, e);
        }

        @Override
        public void onSuccess(String response) {
            LoadingDialog.dismiss(mLoadingDialog);
            MessageListTotal messageListTotal = JSON.parseObject(response, MessageListTotal.class);
            messageList = messageListTotal.getList();

            // Example: the first response arrives at page 0 and replaces the list, and the page
            // becomes 1; a later load more arrives at page 1 and is appended, leaving page 2.
            if (mAdapter.getPagerNumber() == PAGE_NUMBER_ZERO) {
                mAdapter.setData(messageList);
            } else {
                mAdapter.plusData(messageList);
            }
            mAdapter.plusPagerNumber();

            // On the last page load more is turned off and the list marked as ended; otherwise
            // load more is turned back on.
            if (Boolean.valueOf(messageListTotal.getLastPage())) {
                mListView.setPullLoadEnable(false);
                mListView.setEnd();
            } else {
                mListView.setPullLoadEnable(true);
            }
            // Refresh is enabled after a response, as after a failure, and both spinners stop
            // whichever action ran.
            mListView.setPullRefreshEnable(true);
            mListView.stopRefresh();
            mListView.stopLoadMore();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final MessageList message = (MessageList) parent.getItemAtPosition(position);
        if (message.getIsRead().equals(IS_READ)) {
            changeStatus(message.getId());
        }
        Intent i = new Intent();
        i.setClass(MessageNoActiveActivity.this, MessageNoActiveDetailActivity.class);
        i.putExtra(ID, message.getId());
        startActivity(i);
    }

    /**
     * Posts {"id": id} with a null callback, so the result is not observed and the detail opens
     * without waiting for it.
     */
    private void changeStatus(String id) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NuskinHttp.post(this, Url.changeReadStatus(), obj.toString(), null);
    }

}
