/*
 * Loads the help categories once in onCreate and shows them in a list. Tapping a category opens
 * HelpListActivity and passes the category name and its help entries. The entries are serialized
 * to a JSON string and carried as an intent extra.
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
import com.briroza.nuskin.model.HelpCate;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.HelpCateAdapter;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.List;

public class HelpCatesActivity extends NuskinActivity implements AdapterView.OnItemClickListener {

    private HelpCateAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_cate);
        // The request starts after setContentView, so the adapter created in initViews must
        // already exist when the response arrives.
        getInfo();
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);
        mAdapter = new HelpCateAdapter(this);
        ListView list = (ListView) findViewById(R.id.list);
        list.setOnItemClickListener(this);
        list.setAdapter(mAdapter);
    }

    private void getInfo() {
        NuskinHttp.get(this, Url.getHelps(), new HttpCallBack(this) {
            @Override
            public void onSuccess(String s) {
                List<HelpCate> objs = JSON.parseArray(s, HelpCate.class);
                mAdapter.setData(objs);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HelpCate cate = mAdapter.getItem(position);
        // The category's help entries travel as a JSON string, which HelpListActivity receives
        // under "helps_list".
        String data = JSON.toJSONString(cate.helps);
        Intent intent = new Intent(this, HelpListActivity.class);
        intent.putExtra("helps_title", cate.name);
        intent.putExtra("helps_list", data);
        startActivity(intent);
    }
}
