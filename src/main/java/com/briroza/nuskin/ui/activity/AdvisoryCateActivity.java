/*
 * Shows the list of advisory categories. It draws first from a cached copy of the last server
 * response and then replaces that with a fresh fetch. onCreate parses the cached JSON into the
 * adapter and then calls getList. On success, getList replaces the adapter data and overwrites the
 * cache with the raw response. Tapping a row opens AdvisoryListActivity for that category.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.AdvisoryCate;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.AdvisoryCateAdapter;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.List;

public class AdvisoryCateActivity extends NuskinActivity implements AdapterView.OnItemClickListener {

    private AdvisoryCateAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advisory_cate);

        // The same key is written in getList, so this reads the last successful response. The
        // empty default means the cache is skipped on first launch. mAdapter must already exist
        // here; it is created in initViews.
        String json = mSharedPreferences.getString("key_cacheadvisory_cate_info", "");
        if (!TextUtils.isEmpty(json)) {
            List<AdvisoryCate> cateList = JSON.parseArray(json, AdvisoryCate.class);
            mAdapter.setData(cateList);
        }

        // The network fetch always runs, even when cached data is already showing.
        getList();
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);
        mAdapter = new AdvisoryCateAdapter(this);

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mAdapter);
    }

    private void getList() {
        NuskinHttp.post(this, Url.getAdvisoryCate(), "", new HttpCallBack(this) {
            @Override
            public void onSuccess(String result) {
                List<AdvisoryCate> advisoryCateList = JSON.parseArray(result, AdvisoryCate.class);
                mAdapter.setData(advisoryCateList);
                // The raw response is stored rather than the parsed list, so the next launch
                // parses it the same way as a live response.
                saveString("key_cacheadvisory_cate_info", result);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is used directly because this plain ListView adds no header rows to offset.
        AdvisoryCate item = mAdapter.getItem(position);
        Intent intent = new Intent(this, AdvisoryListActivity.class);
        // These extras are read back by AdvisoryListActivity.initNecessaryData under the keys "id"
        // and "cate_image".
        intent.putExtra("id", item.itemValue);
        intent.putExtra("cate_image", item.itemNameB);
        startActivity(intent);
    }

}
