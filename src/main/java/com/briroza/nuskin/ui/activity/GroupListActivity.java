/*
 * Lists the user's groups and opens ManagerGroupActivity to manage them. The list is fetched again
 * on every onResume, so groups added or edited on that screen appear when the user comes back. The
 * top bar's right button opens the manager in add mode. Tapping a row opens it in modify mode with
 * that group's id.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.Group;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.GroupListAdapter;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.List;

public class GroupListActivity extends NuskinActivity implements AdapterView.OnItemClickListener {

    private GroupListAdapter mAdapter;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mAdapter = new GroupListAdapter(this);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here, and not only in onCreate, picks up changes made in ManagerGroupActivity.
        getGroups();
    }

    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        Intent intent = new Intent(this, ManagerGroupActivity.class);
        intent.putExtra("activity_type", ManagerGroupActivity.TYPE_ADD);
        startActivity(intent);
    }

    private void getGroups() {
        NuskinHttp.get(this, Url.getGroupList(), new HttpCallBack(this) {
            @Override
            public void onSuccess(String s) {
                List<Group> groups = JSON.parseArray(s, Group.class);
                // The parsed array replaces the adapter's data.
                mAdapter.setData(groups, true);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView positions count header views, so the header count is subtracted to get the
        // adapter index.
        int headerViewsCount = mListView.getHeaderViewsCount();
        Group group = mAdapter.getItem(position - headerViewsCount);
        Intent intent = new Intent(this, ManagerGroupActivity.class);
        intent.putExtra("activity_type", ManagerGroupActivity.TYPE_MODIFY);
        intent.putExtra("groupId", group.id);
        startActivity(intent);
    }
}
