/*
 * Posts an empty body to the investigation-result URL and lists the returned question results. A
 * loading dialog covers the request. onSuccess hands the parsed list to mAdapter, which initViews
 * creates and attaches to lvContent. A tap on the advice row opens QuestionSurveyAdviceActivity
 * without extras, so that screen requests its advice from the server itself.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.QuestionResult;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.QuestionResultAdapter;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.ArrayList;
import java.util.List;

/**
 * 题目结果界面
 */
public class QuestionResultActivity extends NuskinActivity implements View.OnClickListener {
    /**
     * Replaced wholesale by the server list on success; the empty list from onCreate is only a
     * placeholder.
     */
    private List<QuestionResult.QuestionResultTotal> questionList;

    private RelativeLayout rlAdvice;
    private ListView lvContent;
    private QuestionResultAdapter mAdapter;
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_result);
        questionList = new ArrayList<>();
        getQuestions();
    }

    private void getQuestions() {
        // Kept in a field so both callbacks can dismiss the same dialog whichever one runs.
        mLoadingDialog = LoadingDialog.show(this);
        NuskinHttp.post(this, Url.getInvestigationResult(), "", new HttpCallBack(this) {
            @Override
            public boolean onError(String msg, int errCode, Exception e) {
                super.onError(msg, errCode, e);
                LoadingDialog.dismiss(mLoadingDialog);
                return true;
            }

            @Override
            public void onSuccess(String result) {
                LoadingDialog.dismiss(mLoadingDialog);
                QuestionResult questionResult = JSON.parseObject(result, QuestionResult.class);
                // A null parse, a null list and an empty list all take the no-result dialog; only
                // a list of one or more entries reaches the adapter.
                if (questionResult == null || questionResult.getQues() == null || questionResult.getQues().size() <= 0) {
                    dialog(getString(R.string.str_question_result_no_result), true);
                } else {
                    // The list is both stored here and handed to the adapter, which then renders
                    // the same instance.
                    questionList = questionResult.getQues();
                    mAdapter.setData(questionList);
                }
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        ((TopBar) findViewById(R.id.top_bar)).setOnTopBarListener(this);

        rlAdvice = (RelativeLayout) findViewById(R.id.rl_advice);
        lvContent = (ListView) findViewById(R.id.lv_content);

        rlAdvice.setOnClickListener(this);

        mAdapter = new QuestionResultAdapter(this);

        lvContent.setAdapter(mAdapter);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The advice screen gets no ADVICE extra or id here, so it falls through to its own
            // request with the default "{}" body.
            case R.id.rl_advice:
                startActivity(new Intent(this, QuestionSurveyAdviceActivity.class));
                break;
        }
    }

}
