/*
 * Shows two message categories, each with a dot marking new messages, and opens the matching list
 * when its row is tapped. The dots are refreshed from the server on every resume, so they update
 * after returning from a list.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.MessageCenterHasRemind;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

/**
 * @desc: 消息中心
 */
public class MessageCenterActivity extends NuskinActivity implements View.OnClickListener {
    private LinearLayout llQuestion;
    private LinearLayout llNoActive;
    private ImageView ivQuestion;
    private ImageView ivNoActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getNewRemind();
    }

    /**
     * Each dot is visible only when its flag from the parsed response reads as true; any other
     * value hides it.
     */
    private void getNewRemind() {
        NuskinHttp.get(this, Url.getHasNewMessage(), new HttpCallBack(this) {
            @Override
            public void onSuccess(String response) {
                final MessageCenterHasRemind receRemind = JSON.parseObject(response, MessageCenterHasRemind.class);
                if (Boolean.valueOf(receRemind.getInvestigation())) {
                    ivQuestion.setVisibility(View.VISIBLE);
                } else {
                    ivQuestion.setVisibility(View.GONE);
                }
                if (Boolean.valueOf(receRemind.getNoactive())) {
                    ivNoActive.setVisibility(View.VISIBLE);
                } else {
                    ivNoActive.setVisibility(View.GONE);
                }
            }

            // Runs the base error handling, then returns true in every case; the dots keep
            // whatever visibility they had.
            @Override
            public boolean onError(String response, int errorCode, Exception e) {
                super.onError(response, errorCode, e);
                return true;
            }
        });
    }

    /**
     * Both rows get this activity as their click listener, and onClick tells them apart by view
     * id.
     */
    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);

        llQuestion = (LinearLayout) findViewById(R.id.ll_question);
        llNoActive = (LinearLayout) findViewById(R.id.ll_no_active);

        ivQuestion = (ImageView) findViewById(R.id.iv_question_dot);
        ivNoActive = (ImageView) findViewById(R.id.iv_no_active_dot);

        llQuestion.setOnClickListener(this);
        llNoActive.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each branch starts its list activity with no extras.
        switch (v.getId()) {
            case R.id.ll_question:
                startActivity(new Intent(this, MessageQuestionActivity.class));
                break;
            case R.id.ll_no_active:
                startActivity(new Intent(this, MessageNoActiveActivity.class));
                break;
        }
    }

}
