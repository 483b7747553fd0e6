package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.os.Handler;

import com.briroza.nuskin.R;
import com.briroza.nuskin.model.QuestionAnswer;

import java.util.List;

/**
 * Choices of the last questionnaire question, shown as picture cells of a grid; taps go to the
 * handler as in QuestionSurveyAdapter.
 */
public class QuestionSurveyLastQuestionAdapter extends QuestionSurveyAdapter {

    public QuestionSurveyLastQuestionAdapter(Context context, Handler handler, List<QuestionAnswer> list) {
        super(context, handler, list);
    }

    @Override
    protected int getLayout() {
        return R.layout.item_question_survey_last;
    }
}
