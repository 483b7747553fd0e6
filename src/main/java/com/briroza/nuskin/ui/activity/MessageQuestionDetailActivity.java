/*
 * Shows the survey answers for one record, whose id arrives in the intent extra "id". onCreate
 * reads the id and posts it as JSON to the investigation-result endpoint. The reply is parsed into
 * QuestionResult, and its list is handed to the adapter that initViews attached to the ListView.
 * Because onSuccess writes to mAdapter, initViews must have created it before the reply arrives.
 * Tapping the advice row opens QuestionSurveyAdviceActivity with the same id.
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

import org.json.JSONException;
import org.json.JSONObject;

public class MessageQuestionDetailActivity extends NuskinActivity implements View.OnClickListener {
    /**
     * Starts as an empty list and is replaced as a whole by the parsed reply, never appended to.
     */
    private List<QuestionResult.QuestionResultTotal> questionList;
    private ListView lvContent;
    /**
     * The empty default is overwritten in onCreate, and it becomes null when the intent carries no
     * "id" extra.
     */
    private String id = "";
    private RelativeLayout rlAdvice;

    private QuestionResultAdapter mAdapter;
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_question_detail);

        questionList = new ArrayList<>();
        id = getIntent().getStringExtra("id");
        getQuestions();
    }

    private void getQuestions() {
        // Kept in a field so both callbacks below can close the same dialog.
        mLoadingDialog = LoadingDialog.show(this);
        JSONObject object = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a missing extra sends "{}"
            // rather than an id field.
            object.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NuskinHttp.post(this, Url.getInvestigationResultById(), object.toString(), new HttpCallBack(this) {
            @Override
            public boolean onError(String errorMessage, int errorCode, Exception e) {
                super.onError(errorMessage, errorCode, e);
                // The dialog is closed after the base error handling has run, so it stays up for
                // the whole error path.
                LoadingDialog.dismiss(mLoadingDialog);
                return true;
            }

            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(mLoadingDialog);
                // getQues supplies the rows; the same list object is stored in questionList and
                // given to the adapter.
                QuestionResult headResult = JSON.parseObject(response, QuestionResult.class);
                questionList = headResult.getQues();
                mAdapter.setData(questionList);

            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        ((TopBar) findViewById(R.id.top_bar)).setOnTopBarListener(this);

        rlAdvice = (RelativeLayout) findViewById(R.id.rl_advice);
        lvContent = (ListView) findViewById(R.id.lv_content);

        // The activity itself is the listener, so onClick has to tell the views apart by id.
        rlAdvice.setOnClickListener(this);
        mAdapter = new QuestionResultAdapter(this);
        lvContent.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_advice) {
            // Passes on the id received in onCreate, so the advice screen refers to the same
            // record.
            Intent intent = new Intent(MessageQuestionDetailActivity.this, QuestionSurveyAdviceActivity.class);
            intent.putExtra("id", id);
            startActivity(intent);
        }
    }
}
