/*
 * Drives a feed of records that can be filtered by group and by search key, with pull-to-refresh
 * and paged load-more on an XListView. Each filter change, refresh or load-more sets the adapter's
 * loading-more flag and page state and then posts the adapter's param. The shared callback then
 * calls updateListStatus, which appends or replaces the rows and updates the list's gestures.
 * onResume rebuilds the list through refreshDate, reloads the groups for the selector dialog and
 * refreshes the unread-message count. Tapping a row opens one of two detail screens, and the
 * praise state they return is written back into the tapped record.
 */
package com.briroza.nuskin.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.ImageTextView;
import com.briroza.common.widget.StatusView;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.DailyRecord;
import com.briroza.nuskin.model.DailyRecordCount;
import com.briroza.nuskin.model.Group;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.model.exchanged.DailyRecordResult;
import com.briroza.nuskin.ui.NuskinApplication;
import com.briroza.nuskin.ui.activity.AdvisoryDetailActivity;
import com.briroza.nuskin.ui.activity.DailyRecordDetailActivity;
import com.briroza.nuskin.ui.activity.PostDailyRecordActivity;
import com.briroza.nuskin.ui.adapter.DailyRecordAdapter;
import com.briroza.nuskin.ui.fragment.base.NuskinFragment;
import com.briroza.nuskin.ui.widget.SearchEdit;
import com.briroza.nuskin.ui.widget.dialog.GroupSelectDialog;
import com.briroza.nuskin.ui.widget.xlistview.XListView;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.List;

/**
 * 朋友圈
 */
public class FriendsCircleFragment extends NuskinFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    private StatusView mStatusView;
    private TopBar mTopBar;
    /**
     * Stays null until a group list loads while the fragment is attached; onLeftClick treats null
     * as a failed load and offers a retry.
     */
    private GroupSelectDialog mGroupSelectDialog;
    private SearchEdit mSearchEdit;
    private XListView mListView;
    private View mRootView;
    private DailyRecordCallBack mHttpCallBack;
    private DailyRecordAdapter mAdapter;

    /**
     * Supplied from outside through setControlButton; the unread prompt is skipped while it is
     * null.
     */
    private ImageTextView mControlButton;       // 显示是否有未读留言

    /**
     * Starts null, so the first group picked is never treated as already selected.
     */
    private String mSelectGroupId;          //记录选中的群组的ID

    /**
     * 如果跳转到问题详情之后，修改了点赞状态的问题，
     * 那么将问题信息临时保存起来
     */
    private DailyRecord mDailyRecord;

    /** 群组选择回调 */
    private GroupSelectDialog.CallBack mGroupCallBack = new GroupSelectDialog.CallBack() {
        @Override
        public void select(Group group) {
            // Picking the group already shown does nothing, which avoids a reload.
            if (TextUtils.equals(mSelectGroupId, group.id)) {
                return;
            }
            mTopBar.setText(group.title);
            // The loading-more flag is cleared and the page is reset, so the response replaces the
            // rows rather than appending to the old group's list.
            mAdapter.setLoadingMoreState(false);
            mAdapter.resetPagerNumber();
            mAdapter.setGroupId(group.id);
            mSelectGroupId = group.id;
            mStatusView.showLoading();
            getDailyRecordList();
        }
    };

    /**
     * 搜索按钮
     */
    private SearchEdit.CallBack mSearchCallBack = new SearchEdit.CallBack() {
        @Override
        public void onSearch(String key) {
            mAdapter.setLoadingMoreState(false);
            mAdapter.resetPagerNumber();
            // The key is stored in the adapter and sent with every later page request until the
            // search is cancelled.
            mAdapter.setParamKey(key);
            mStatusView.showLoading();
            getDailyRecordList();
        }

        @Override
        public void onCancel() {
            mAdapter.setLoadingMoreState(false);
            mAdapter.resetPagerNumber();
            // Cancelling sets an empty key and reloads from the first page.
            mAdapter.setParamKey("");
            mStatusView.showLoading();
            getDailyRecordList();
        }
    };

    /**
     * 列表刷新和加载
     */
    private XListView.IXListViewListener mListListener = new XListView.IXListViewListener() {

        @Override
        public void onRefresh() {
            // Pull-to-refresh reloads from the first page in replace mode and refreshes the unread
            // count as well.
            mAdapter.setLoadingMoreState(false);
            mAdapter.resetPagerNumber();
            getDailyRecordList();
            getUnReadMessageCount();
        }

        @Override
        public void onLoadMore() {
            // Load-more keeps the current page and sets the append flag, which updateListStatus
            // checks.
            mAdapter.setLoadingMoreState(true);
            getDailyRecordList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returning the cached view skips inflation, so the adapter, listeners and list keep their
        // state when the view is recreated.
        if (mRootView != null) {
            // 缓存的rootView需要判断是否已经被加过parent，
            // 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
            return mRootView;
        }

        mRootView = inflater.inflate(R.layout.fragment_friends_circle, null);
        mSearchEdit = (SearchEdit) mRootView.findViewById(R.id.search);
        mSearchEdit.setCallBack(mSearchCallBack);

        mStatusView = (StatusView) mRootView.findViewById(R.id.status_view);
        mTopBar = (TopBar) mRootView.findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);

        mAdapter = new DailyRecordAdapter(getActivity());
        mAdapter.setLoadingMoreState(false);
        mListView = (XListView) mRootView.findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setXListViewListener(mListListener);
        mListView.setAdapter(mAdapter);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getDailyRecordList uses this callback, so filter, search and list gestures rely on
        // onViewCreated having run.
        mHttpCallBack = new DailyRecordCallBack(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause writes false for this key; onResume scrolls to the top only when the key reads
        // true.
        saveBoolean("daily_record_need_refresh", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        /** 需要刷新时滚动到顶部 */
        if (mSharedPreferences.getBoolean("daily_record_need_refresh", false)) {
            mListView.setSelection(0);
        }
        // The list is rebuilt on every resume, not only the first.
        refreshDate();
        getUnReadMessageCount();
    }

    /**
     * Resets paging and the append flag, binds the current user id, and reloads the groups without
     * a retry prompt. It then posts the adapter's refresh param and handles the result with its
     * own callback rather than mHttpCallBack.
     */
    public void refreshDate() {
        mAdapter.resetPagerNumber();
        mAdapter.setLoadingMoreState(false);
        mAdapter.setUserId(getUserId());
        getGroups(false);

        String param = mAdapter.getRefreshParam();
        NuskinHttp.post(FriendsCircleFragment.this, Url.listDailyRecrod(), param, new HttpCallBack(getContext()) {
            @Override
            public boolean onError(String error, int code, Exception e) {
                // Pull-to-refresh is turned back on so the user can retry after a failure.
                mListView.setPullRefreshEnable(true);
                return super.onError(error, code, e);
            }

            @Override
            public void onSuccess(String result) {
                DailyRecordResult object = JSON.parseObject(result, DailyRecordResult.class);
                int count = object.getDailyRecordCount();       // 总共有多少个数据
                // For example, a count of 25 gives 24 / 10 + 1 = 3. A count of 0 gives 1, because
                // -1 / 10 truncates to 0 in Java. updateListStatus then calls plusPagerNumber on
                // this value.
                int pagerNumber = (count - 1) / 10 + 1;     // 每页10条，计算已加载的页数
                mAdapter.setPagerNumber(pagerNumber);

                updateListStatus(object);         // 更新日志列表
            }
        });
    }

    public String getUserId() {
        NuskinApplication application = getNuskinApplication();
        // An empty string is returned when the application or its current user is unavailable.
        if (application == null) {
            return "";
        }
        User user = application.getCurrentUser();
        if (user == null) {
            return "";
        }
        return user.id;
    }

    /**
     * TopBar左侧点击事件，用于显示群组选择
     *
     * @param view
     */
    @Override
    public void onLeftClick(View view) {
        if (mGroupSelectDialog == null) {
            // A null dialog means the groups are not loaded yet or the load failed, so the user is
            // offered a retry instead.
            retryGetGroups();
        } else {
            mGroupSelectDialog.show();
        }
    }

    /**
     * TopBar右侧按钮点击事件，进入发表页面
     *
     * @param view
     */
    @Override
    public void onRightClick(View view) {
        super.onRightClick(view);
        Intent intent = new Intent(getActivity(), PostDailyRecordActivity.class);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        /** 点击的是适配器头部时忽略 */
        int headerViewCount = mListView.getHeaderViewsCount();
        int headerCount = mAdapter.getAdapterHeaderCount();
        // This skips the first row after the list's own headers when the adapter has a header of
        // its own.
        if (headerCount > 0 && position - headerViewCount == 0) {
            return;
        }

        // For example, with 1 list header and 1 adapter header, position 1 is ignored and position
        // 2 maps to item 0.
        mDailyRecord = mAdapter.getItem(position - headerViewCount - headerCount);

        // flag 1 opens the record detail screen using isPraise; any other flag opens the advisory
        // detail using isPraise2. onActivityResult updates the same field.
        if (mDailyRecord.flag == 1) {
            Intent intent = new Intent(getActivity(), DailyRecordDetailActivity.class);
            intent.putExtra("journalId", mDailyRecord.id);
            intent.putExtra("isPraise", mDailyRecord.isPraiseforBoolean());
            intent.putExtra("userId", mDailyRecord.userId);
            /** 直接把整个model传递过去 */
            intent.putExtra("detail", JSON.toJSONString(mDailyRecord));
            // Both screens use request code 20001, and onActivityResult relies on mDailyRecord
            // rather than the code.
            startActivityForResult(intent, 20001);

        } else {
            Intent intent = new Intent(getActivity(), AdvisoryDetailActivity.class);
            intent.putExtra("journalId", mDailyRecord.id);
            intent.putExtra("title", mDailyRecord.content);
            intent.putExtra("date", mDailyRecord.getFormatDate());
            intent.putExtra("isPraise", mDailyRecord.isPraise2forBoolean());
            intent.putExtra("fav_count", mDailyRecord.praiseNum);
            intent.putExtra("imageUrl", mDailyRecord.newspic);
            startActivityForResult(intent, 20001);
        }
    }

    /**
     * 获取朋友圈记录列表
     */
    private void getDailyRecordList() {
        String param = mAdapter.getParam();
        NuskinHttp.post(FriendsCircleFragment.this, Url.listDailyRecrod(), param, mHttpCallBack);
    }


    /**
     * 获取群组列表
     */
    private void getGroups(final boolean showError) {
        // Clearing the dialog first means a tap during loading, or after a failure, shows the
        // retry prompt instead of stale groups.
        if (mGroupSelectDialog != null) {
            mGroupSelectDialog = null;
        }

        NuskinHttp.get(FriendsCircleFragment.this, Url.getGroupList(), new HttpCallBack(getActivity()) {
            @Override
            public boolean onError(String error, int code, Exception e) {
                // Only a load started from the retry prompt (showError true) prompts again;
                // refreshDate loads with false and fails silently.
                if (showError) {
                    retryGetGroups();
                }
                return true;
            }

            @Override
            public void onSuccess(String result) {
                List<Group> groups = JSON.parseArray(result, Group.class);
                // The dialog is built only while attached, since getActivity can be null once the
                // fragment is detached.
                if (isAdded()) {
                    mGroupSelectDialog = new GroupSelectDialog(getActivity(), groups);
                    mGroupSelectDialog.setCallBack(mGroupCallBack);
                }
            }
        });
    }

    /**
     * 获取群组列表失败后提示是否重试
     */
    public void retryGetGroups() {
        // Confirming calls getGroups(true), so each failure shows this prompt again until a load
        // succeeds or the user cancels.
        new BaseDialog.Builder(getActivity())
                .setMessage(R.string.get_groups_error_retry)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getGroups(true);
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    /**
     * 滚动时隐藏输入法
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The keyboard is hidden on every scroll state change, including when scrolling becomes
        // idle.
        mSearchEdit.hideInput();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * 更新listview的状态
     *
     * @param result
     */
    public void updateListStatus(DailyRecordResult result) {
        // The append flag set by the listener or the filters decides between adding to and
        // replacing the rows; the page is advanced either way.
        if (mAdapter.isLoadingMoreState()) {
            mAdapter.plusData(result.list);
        } else {
            mAdapter.setData(result.list, true);
        }
        mAdapter.plusPagerNumber();

        mStatusView.dismiss();

        mListView.setPullRefreshEnable(true);

        // For example, with a result count of 25 and 20 rows shown, load-more stays on; at 25 or
        // more, it is turned off and the list is marked as ended.
        if (mAdapter.getCount() >= result.count) {
            mListView.setPullLoadEnable(false);
            mListView.setEnd();
        } else {
            mListView.setPullLoadEnable(true);
        }

        // Both indicators are stopped, whichever gesture started the request.
        mListView.stopLoadMore();
        mListView.stopRefresh();
    }

    private class DailyRecordCallBack extends HttpCallBack {

        public DailyRecordCallBack(Context context) {
            super(context);
        }

        @Override
        public boolean onError(String error, int code, Exception e) {
            // Pull-to-refresh is turned back on before the default error handling, so a failed
            // request can be retried.
            mListView.setPullRefreshEnable(true);
            return super.onError(error, code, e);
        }

        @Override
        public void onSuccess(String result) {
            DailyRecordResult object = JSON.parseObject(result, DailyRecordResult.class);

            updateListStatus(object);         // 更新日志列表
        }
    }

    /**
     * 设置控制按钮
     *
     * @param controlButton
     */
    public void setControlButton(ImageTextView controlButton) {
        mControlButton = controlButton;
    }

    public void getUnReadMessageCount() {
        // Errors are swallowed by returning true. On success, the count goes to the adapter if it
        // exists, and the control button's prompt shows only when the count is above 0.
        NuskinHttp.post(this, Url.getUnReadDailyRecordMessageCount(), "", new HttpCallBack(getActivity()) {
            @Override
            public void onSuccess(String result) {
                DailyRecordCount object = JSON.parseObject(result, DailyRecordCount.class);
                if (mAdapter != null) {
                    mAdapter.setMessageCount(object);
                }
                if (mControlButton == null) {
                    return;
                }
                if (object.getCount() > 0) {
                    mControlButton.showPromt(true);
                } else {
                    mControlButton.showPromt(false);
                }
            }

            @Override
            public boolean onError(String error, int code, Exception e) {
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Without a tapped record, there is nothing to update.
        if (mDailyRecord == null) {
            return;
        }

        if (mDailyRecord.flag == 1) {
            // The returned boolean, defaulting to the record's current state, is stored as 1 or 0
            // in the field that matches the record's flag.
            int praise = data.getBooleanExtra("isPraise", mDailyRecord.isPraiseforBoolean()) ? 1 : 0;
            mDailyRecord.isPraise = praise;
        } else {
            int praise = data.getBooleanExtra("isPraise", mDailyRecord.isPraise2forBoolean()) ? 1 : 0;
            mDailyRecord.isPraise2 = praise;
        }
        // mDailyRecord came from the adapter through getItem, and the adapter is told to redraw
        // with the updated praise state.
        mAdapter.notifyDataSetChanged();
    }
}
