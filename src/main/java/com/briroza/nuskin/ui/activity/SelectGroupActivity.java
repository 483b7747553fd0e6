/*
 * Lets the user pick groups and returns the choice to the caller as RangeResult JSON under
 * "activity_result", the same key it is read from. On creation the incoming selection is loaded
 * into the adapter. The group list is fetched again on every onResume, so groups added from the
 * manager screen (opened by the right top-bar button) appear on return. Fetched groups whose id is
 * among the selected ids are marked before being shown. onBackPressed copies the adapter's
 * selection back into the result and sets RESULT_OK.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.Utils;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.Group;
import com.briroza.nuskin.model.exchanged.RangeResult;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.SelectGroupAdapter;
import com.briroza.nuskin.ui.widget.xlistview.XListView;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.List;

/**
 * 功    能： 选择群组页面
 */
public class SelectGroupActivity extends NuskinActivity {

    private static final String TAG = "SelectGroupActivity";
    public static final String KEY_SELECTED_ID = "key_selected_id";
    private XListView mListView;
    private SelectGroupAdapter mAdapter;
    private RangeResult mRangeResult;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_group);
        updateUIByIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getGroups();
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);
        mAdapter = new SelectGroupAdapter(this);
        mListView = (XListView) findViewById(R.id.list);
        mListView.setAdapter(mAdapter);
    }

    private void updateUIByIntent() {
        String result = getIntent().getStringExtra("activity_result");
        Log.i(TAG, Utils.plusString(new String[]{" updateUIByIntent result = ", result}));
        // A missing or unparsable extra leaves null, so an empty RangeResult is used instead. That
        // way the adapter setup, the group marking and the back handler always have an object to
        // work with.
        mRangeResult = JSON.parseObject(result, RangeResult.class);
        if (mRangeResult == null){
            mRangeResult = new RangeResult();
        }
        mAdapter.setSelectIds(mRangeResult.getGroupids());
        mAdapter.setSelectedGroup(mRangeResult.getGroups());
    }

    @Override
    public void onBackPressed() {
        // Back always delivers RESULT_OK with the adapter's current selection, so the caller never
        // receives a cancelled result from this screen.
        mRangeResult.groupids = mAdapter.getSelectIds();
        mRangeResult.groups = mAdapter.getSelectedGroup();
        Intent intent = new Intent();
        intent.putExtra("activity_result", JSON.toJSONString(mRangeResult));
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onRightClick(View view) {
        super.onRightClick(view);
        // Opens the group manager in add mode, and a group added there shows up through the
        // onResume refetch.
        Intent intent = new Intent(this, ManagerGroupActivity.class);
        intent.putExtra("activity_type", ManagerGroupActivity.TYPE_ADD);
        startActivity(intent);
    }

    private void getGroups() {
        NuskinHttp.get(this,
                Url.getGroupList(),
                new HttpCallBack(this) {
                    @Override
                    public void onSuccess(String response) {
                        List<Group> groupList = JSON.parseArray(response, Group.class);
                        // For each selected id, the first group with an equal id is marked and the
                        // inner loop stops. Ids with no matching group are ignored. For example,
                        // selected ids "3" and "7" against groups with ids 1 to 5 mark only group
                        // 3.
                        for (String selectedId : mRangeResult.getGroupids()) {
                            for (Group group : groupList) {
                                if (TextUtils.equals(selectedId, group.id)) {
                                    group.state = true;
                                    break;
                                }
                            }
                        }
                        // Each fetch replaces the adapter's whole data set with the freshly marked
                        // list.
                        mAdapter.setData(groupList);
                    }
                });
    }
}
