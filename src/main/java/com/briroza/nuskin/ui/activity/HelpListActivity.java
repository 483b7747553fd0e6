/*
 * Lists the help entries handed over as JSON, one two-line row per entry with the title above the
 * content, under a top bar titled by the category name.
 */
package com.briroza.nuskin.ui.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The help entries of one category: extras "helps_title" (the category name) and "helps_list"
 * (the entries as a JSON array of {title, content}).
 */
public class HelpListActivity extends NuskinActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_list);
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setText(getIntent().getStringExtra("helps_title"));
        topBar.setOnTopBarListener(this);

        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // When parsing the extra yields null, the row list just stays empty and the screen shows
        // no entries instead of failing.
        JSONArray helps = JSON.parseArray(getIntent().getStringExtra("helps_list"));
        if (helps != null) {
            for (int i = 0; i < helps.size(); i++) {
                Map<String, Object> row = new HashMap<String, Object>();
                // These keys must match the from array given to the adapter below, which binds
                // "title" to text1 and "content" to text2 of simple_list_item_2; each entry is
                // read by its index in the array.
                row.put("title", helps.getJSONObject(i).getString("title"));
                row.put("content", helps.getJSONObject(i).getString("content"));
                rows.add(row);
            }
        }
        ListView list = (ListView) findViewById(R.id.help_list);
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "content"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
