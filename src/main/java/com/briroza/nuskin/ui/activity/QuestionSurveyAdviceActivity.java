/*
 * Shows survey advice: a summary text, aerobic and anaerobic exercise texts, and three rows that
 * open diet, motion and product articles. onCreate picks the source. A QuestionSurveyAdviceTotal
 * passed under QuestionSurveyActivity.ADVICE is shown directly. Otherwise an "id" extra becomes an
 * {"investigationId": id} body for the suggestion request. Otherwise the request goes out with the
 * default "{}" body. Every path ends in showData, which fills the texts and stores the three
 * article entries. onClick then reads those entries and opens AdvisoryDetailActivity, or shows a
 * no-advice dialog when an entry is null.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.QuestionSurveyAdvice;
import com.briroza.nuskin.model.QuestionSurveyAdviceIntent;
import com.briroza.nuskin.model.QuestionSurveyAdviceTotal;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 题目调查建议界面
 */
public class QuestionSurveyAdviceActivity extends NuskinActivity implements View.OnClickListener {
    private final String RANK_A = "A";
    private final String RANK_B = "B";
    private final String RANK_C = "C";
    private final String RANK_D = "D";
    private static final String INVESTIGATION_ID = "investigationId";

    /**
     * Either the result passed in the intent or the one parsed from the suggestion reply.
     */
    private QuestionSurveyAdviceTotal totalInfo = null;

    private QuestionSurveyAdvice advice = null;
    /**
     * Each stays null unless the result carries that entry, and onClick treats null as no advice.
     */
    private QuestionSurveyAdviceIntent mealAdvice = null;
    private QuestionSurveyAdviceIntent sportAdvice = null;
    private QuestionSurveyAdviceIntent productAdvice = null;

    private RelativeLayout rlMeal;
    private RelativeLayout rlSport;
    private RelativeLayout rlProduct;

    private TextView tvContent;
    private TextView tvAerobic;
    private TextView tvAnaerobic;
    private String rank;
    private TextView mSportAdviceTitle;
    private LoadingDialog mLoadingDialog;
    private View mSportAdviceTitleLine;
    /**
     * Starts empty so that, with no "id" extra, the isEmpty check sends the request without an
     * investigation id.
     */
    private String id = "";
    /**
     * Request body used when no id is given.
     */
    private String param = "{}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_survey_advice);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            totalInfo = (QuestionSurveyAdviceTotal) bundle.getSerializable(QuestionSurveyActivity.ADVICE);
            // Read only when extras exist; a missing extra yields null, which TextUtils.isEmpty
            // treats as empty.
            id = getIntent().getStringExtra("id");
        }
        // A passed result takes precedence; an id is used only when no result came with the
        // intent.
        if (totalInfo != null) {
            showData();
        } else if (!TextUtils.isEmpty(id)) {
            JSONObject object = new JSONObject();
            try {
                object.put(INVESTIGATION_ID, id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Replaces the "{}" default with the object holding the investigation id.
            param = object.toString();
            getAdvice();
        } else {
            getAdvice();
        }
    }

    private void getAdvice() {
        mLoadingDialog = LoadingDialog.show(this);
        NuskinHttp.post(this, Url.getSuggestion(), param, new HttpCallBack(this) {
            @Override
            public boolean onError(String msg, int errCode, Exception e) {
                super.onError(msg, errCode, e);
                LoadingDialog.dismiss(mLoadingDialog);
                return true;
            }

            @Override
            public void onSuccess(String result) {
                LoadingDialog.dismiss(mLoadingDialog);
                // The parsed reply replaces totalInfo before showData reads it.
                totalInfo = JSON.parseObject(result, QuestionSurveyAdviceTotal.class);
                showData();
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        ((TopBar) findViewById(R.id.top_bar)).setOnTopBarListener(this);
        mSportAdviceTitleLine = findViewById(R.id.advie_title_line);
        mSportAdviceTitle = (TextView) findViewById(R.id.sport_advice_title);
        tvContent = (TextView) findViewById(R.id.tv_content);
        tvAerobic = (TextView) findViewById(R.id.tv_aerobic);
        tvAnaerobic = (TextView) findViewById(R.id.tv_anaerobic);
        rlMeal = (RelativeLayout) findViewById(R.id.rl_meal);
        rlSport = (RelativeLayout) findViewById(R.id.rl_sport);
        rlProduct = (RelativeLayout) findViewById(R.id.rl_product);
        rlMeal.setOnClickListener(this);
        rlSport.setOnClickListener(this);
        rlProduct.setOnClickListener(this);
    }

    /**
     * Fills the texts from the answer. The sport title and its line are visible when the aerobic
     * or the anaerobic text is non-empty.
     */
    private void showData() {
        // A result without an answer leaves the summary and exercise texts as the layout had them.
        if (totalInfo.getAnswer() != null) {
            advice = totalInfo.getAnswer();
            tvContent.setText(advice.getSuggestContent());

            if (TextUtils.isEmpty(advice.getAerobicExercise())) {
                tvAerobic.setText("");
                tvAerobic.setVisibility(View.GONE);
                mSportAdviceTitle.setVisibility(View.GONE);
                mSportAdviceTitleLine.setVisibility(View.GONE);
            } else {
                tvAerobic.setVisibility(View.VISIBLE);
                tvAerobic.setText(advice.getAerobicExercise());
                mSportAdviceTitle.setVisibility(View.VISIBLE);
                mSportAdviceTitleLine.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(advice.getAnaerobicExercise())) {
                tvAnaerobic.setText("");
                tvAnaerobic.setVisibility(View.GONE);
                // Copies the aerobic visibility so an empty anaerobic text does not hide a title
                // the aerobic block just showed. Aerobic "Y" with anaerobic empty keeps the title
                // visible. Both empty leaves it hidden, and aerobic empty with anaerobic "X" shows
                // it in the else branch.
                mSportAdviceTitle.setVisibility(tvAerobic.getVisibility());
                mSportAdviceTitleLine.setVisibility(tvAerobic.getVisibility());
            } else {
                tvAnaerobic.setVisibility(View.VISIBLE);
                tvAnaerobic.setText(advice.getAnaerobicExercise());
                mSportAdviceTitle.setVisibility(View.VISIBLE);
                mSportAdviceTitleLine.setVisibility(View.VISIBLE);
            }
        }
        // Each entry is assigned only when present, so a missing one keeps its previous value,
        // null on first load.
        if (totalInfo.getDietNew() != null) {
            mealAdvice = totalInfo.getDietNew();
        }
        if (totalInfo.getMotionNew() != null) {
            sportAdvice = totalInfo.getMotionNew();
        }
        if (totalInfo.getProductNew() != null) {
            productAdvice = totalInfo.getProductNew();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_meal:
                if (mealAdvice != null) {
                    // The three cases pass the same four extras and differ only in which stored
                    // entry supplies them.
                    Intent intent = new Intent(this, AdvisoryDetailActivity.class);
                    intent.putExtra("journalId", mealAdvice.getId());
                    intent.putExtra("title", mealAdvice.getNewTitle());
                    intent.putExtra("date", mealAdvice.getCreateDate());
                    intent.putExtra("imageUrl", mealAdvice.getImgurl());
                    startActivity(intent);
                } else {
                    dialog(R.string.str_message_center_question_no_advice);
                }
                break;
            case R.id.rl_sport:
                if (sportAdvice != null) {
                    Intent intent = new Intent(this, AdvisoryDetailActivity.class);
                    intent.putExtra("journalId", sportAdvice.getId());
                    intent.putExtra("title", sportAdvice.getNewTitle());
                    intent.putExtra("date", sportAdvice.getCreateDate());
                    intent.putExtra("imageUrl", sportAdvice.getImgurl());
                    startActivity(intent);
                } else {
                    dialog(R.string.str_message_center_question_no_advice);
                }
                break;
            case R.id.rl_product:
                if (productAdvice != null) {
                    Intent intent = new Intent(this, AdvisoryDetailActivity.class);
                    intent.putExtra("journalId", productAdvice.getId());
                    intent.putExtra("title", productAdvice.getNewTitle());
                    intent.putExtra("date", productAdvice.getCreateDate());
                    intent.putExtra("imageUrl", productAdvice.getImgurl());
                    startActivity(intent);
                } else {
                    dialog(R.string.str_message_center_question_no_advice);
                }
                break;
        }
    }
}
