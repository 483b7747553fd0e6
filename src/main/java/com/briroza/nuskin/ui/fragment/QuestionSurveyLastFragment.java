/*
 * Does the same single-choice survey step as the list page, but shows the answers in a grid
 * through a separate adapter. The "position" argument selects which question and answers to read
 * from the hosting QuestionSurveyActivity, and a fresh adapter is bound on each resume. The
 * adapter reports taps through a Handler using the answer index as what. The handler keeps at most
 * one answer selected and tells the activity whether it may go to the next page and whether paging
 * is locked.
 */
package com.briroza.nuskin.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.briroza.nuskin.R;
import com.briroza.nuskin.model.QuestionAnswer;
import com.briroza.nuskin.ui.activity.QuestionSurveyActivity;
import com.briroza.nuskin.ui.adapter.QuestionSurveyLastQuestionAdapter;
import com.briroza.nuskin.ui.fragment.base.NuskinFragment;

import java.util.ArrayList;
import java.util.List;

public class QuestionSurveyLastFragment extends NuskinFragment {
    private TextView tvQuestion;
    private GridView gvContent;

    private QuestionSurveyLastQuestionAdapter mAdapter;

    private List<QuestionAnswer> questionList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_survey_last_question,null);
        tvQuestion = (TextView) view.findViewById(R.id.tv_question);
        gvContent= (GridView) view.findViewById(R.id.gv_content);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
        // A new list is filled on each resume from the activity's answers; the adapter reads this
        // same list, so toggled flags redraw after notifyDataSetChanged.
        questionList = new ArrayList<>();
        int position= getArguments().getInt("position");

        // Fails if arguments are missing or the host is not QuestionSurveyActivity.
        tvQuestion.setText(((QuestionSurveyActivity) getActivity()).getCurrentQuestion(position));

        questionList.clear();
        ArrayList<QuestionAnswer> list = ((QuestionSurveyActivity) getActivity()).getcurrentAnswer(position);
        questionList.addAll(list);
        mAdapter = new QuestionSurveyLastQuestionAdapter(getActivity(),handler,questionList);
        gvContent.setAdapter(mAdapter);
    }

    Handler handler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Tapping the already selected answer deselects it, disables next and stops paging;
            // msg.what must index into questionList.
            if(questionList.get(msg.what).isSelect()){
                questionList.get(msg.what).setIsSelect(false);
                ((QuestionSurveyActivity) getActivity()).changeNextStatus(false);
                ((QuestionSurveyActivity) getActivity()).setNoScroll(true);
            }else {
                // All flags are cleared before the tapped one is set, so with four answers and
                // answer 0 selected, tapping 3 leaves only 3 selected and unlocks next and paging.
                for (int i = 0; i < questionList.size(); i++) {
                    questionList.get(i).setIsSelect(false);
                }
                questionList.get(msg.what).setIsSelect(true);
                ((QuestionSurveyActivity) getActivity()).changeNextStatus(true);
                ((QuestionSurveyActivity) getActivity()).setNoScroll(false);
            }

            mAdapter.notifyDataSetChanged();
        }
    };
}
