package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.briroza.common.utils.TimeUtil;
import com.briroza.common.utils.Utils;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The comments and likes on my journals that I have not read yet (the server counts them for
 * the friends-circle header and marks them read when it lists them here). A row opens the
 * journal.
 */
public class UnreadDailyRecordMessageActivity extends NuskinActivity implements AdapterView.OnItemClickListener {

    private ListView mList;
    private View mEmpty;
    private List<Map<String, Object>> mMessages = new ArrayList<Map<String, Object>>();
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unread_daily_record_message);
        getMessages();
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setText(R.string.unread_message_title);
        topBar.setOnTopBarListener(this);
        mEmpty = findViewById(R.id.unread_empty);
        mList = (ListView) findViewById(R.id.unread_list);
        mList.setOnItemClickListener(this);
    }

    private void getMessages() {
        mLoadingDialog = LoadingDialog.show(this);
        NuskinHttp.post(this, Url.getUnReadDailyRecordMessages(), "", new HttpCallBack(this) {
            @Override
            public boolean onError(String message, int errorCode, Exception e) {
                LoadingDialog.dismiss(mLoadingDialog);
                return super.onError(message, errorCode, e);
            }

            @Override
            public void onSuccess(String result) {
                LoadingDialog.dismiss(mLoadingDialog);
                JSONArray messages = JSON.parseArray(result);
                for (int i = 0; messages != null && i < messages.size(); i++) {
                    JSONObject message = messages.getJSONObject(i);
                    // type 1 is a like, 0 a comment with its text.
                    boolean praise = message.getIntValue("type") == 1;
                    Map<String, Object> row = new HashMap<String, Object>();
                    row.put("journalId", message.getString("journalId"));
                    row.put("title", getString(praise ? R.string.unread_message_praise
                            : R.string.unread_message_comment, message.getString("username")));
                    String date = TimeUtil.format(message.getLongValue("createDate"), TimeUtil.FORMAT_TIME);
                    row.put("detail", praise ? date : Utils.plusString(message.getString("content"), "\n", date));
                    mMessages.add(row);
                }
                mEmpty.setVisibility(mMessages.isEmpty() ? View.VISIBLE : View.GONE);
                mList.setVisibility(mMessages.isEmpty() ? View.GONE : View.VISIBLE);
                mList.setAdapter(new SimpleAdapter(UnreadDailyRecordMessageActivity.this, mMessages,
                        android.R.layout.simple_list_item_2, new String[]{"title", "detail"},
                        new int[]{android.R.id.text1, android.R.id.text2}));
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        User user = getNuskinApplication().getCurrentUser();
        Intent intent = new Intent(this, DailyRecordDetailActivity.class);
        intent.putExtra("journalId", (String) mMessages.get(position).get("journalId"));
        // The journals here are my own.
        intent.putExtra("userId", user == null ? null : user.id);
        startActivity(intent);
    }
}
