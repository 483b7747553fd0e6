/*
 * Offers two entries under a titled top bar: one opens QuestionSurveyActivity to fill in the
 * questionnaire, the other opens QuestionResultActivity to see its results.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;

/**
 * "My questionnaire" of the Mine tab: fill in the health questionnaire or see its results.
 */
public class MyQuestionActivity extends NuskinActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_question);
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setText(R.string.my_question);
        topBar.setOnTopBarListener(this);
        // Both rows report to the single onClick below.
        findViewById(R.id.my_question_survey).setOnClickListener(this);
        findViewById(R.id.my_question_result).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The clicked view's id chooses the screen. This activity is not finished, so returning
        // from either screen lands here again, and any other id is ignored.
        switch (v.getId()) {
            case R.id.my_question_survey:
                startActivity(new Intent(this, QuestionSurveyActivity.class));
                break;
            case R.id.my_question_result:
                startActivity(new Intent(this, QuestionResultActivity.class));
                break;
            default:
                break;
        }
    }
}
