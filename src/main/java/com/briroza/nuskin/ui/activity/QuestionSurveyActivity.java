/*
 * Loads survey questions, shows one pager page per question, and submits the chosen answers.
 * initViews wires the views and calls getQuestions. Its success path stores the questions and
 * calls showSuccess, which builds the fragments and the page listener. Moving forward, by swipe or
 * by tv_next, is allowed only when can2Next finds a selected choice on the current page. On the
 * last page tv_next calls saveQuestions instead, which posts the selections. When that post
 * succeeds, the parsed advice goes to QuestionSurveyAdviceActivity and this screen finishes.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.Question;
import com.briroza.nuskin.model.QuestionAnswer;
import com.briroza.nuskin.model.QuestionSurveyAdviceTotal;
import com.briroza.nuskin.model.QuestionSurveyParam;
import com.briroza.nuskin.model.QuestionTotal;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.fragment.QuestionSurveyFragment;
import com.briroza.nuskin.ui.fragment.QuestionSurveyLastFragment;
import com.briroza.nuskin.ui.widget.NoScrollViewPager;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.ArrayList;
import java.util.List;

/**
 * 题目调查界面
 */
public class QuestionSurveyActivity extends NuskinActivity implements View.OnClickListener {
    /**
     * Holds the server's questions once loaded; it is the source for the fragments, can2Next, the
     * counter text and the answers posted by saveQuestions.
     */
    private List<Question> questions;

    /**
     * Index of the shown page, updated in onPageSelected; changeNextStatus styles the buttons from
     * it.
     */
    private int currentItem = 0;

    private TextView tvNum;
    private TextView tvAbove;
    private TextView tvNext;

    private NoScrollViewPager vpContent;
    private List<Fragment> fragmentList;

    private LoadingDialog mLoadingDialog;
    private QuestionSurveyParam param = null;
    private QuestionSurveyAdviceTotal adviceTotal = null;
    /**
     * Kept after loading because saveQuestions reads the investigation id from it.
     */
    private QuestionTotal questionTotal;
    /**
     * Bundle key for the advice result; QuestionSurveyAdviceActivity reads the same constant.
     */
    public static final String ADVICE = "advice";
    /**
     * Argument key giving each fragment its question index.
     */
    public static final String POSITION = "position";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_survey);
        questions = new ArrayList<>();

    }

    @Override
    protected void initViews() {
        super.initViews();
        ((TopBar) findViewById(R.id.top_bar)).setOnTopBarListener(this);

        vpContent = (NoScrollViewPager) findViewById(R.id.vp_content);
        tvAbove = (TextView) findViewById(R.id.tv_above);
        tvNext = (TextView) findViewById(R.id.tv_next);
        tvNum = (TextView) findViewById(R.id.tv_num);
        tvAbove.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        // Called only after the views are found, because showSuccess writes to tvNum and
        // vpContent.
        getQuestions();
    }

    private void getQuestions() {
        mLoadingDialog = LoadingDialog.show(this);
        NuskinHttp.post(this, Url.uploadInvestigation(), "", new HttpCallBack(this) {

            @Override
            public boolean onError(String msg, int errCode, Exception e) {
                super.onError(msg, errCode, e);
                LoadingDialog.dismiss(mLoadingDialog);
                dialog(R.string.str_question_survey_fail, true);
                return true;
            }

            @Override
            public void onSuccess(String result) {
                LoadingDialog.dismiss(mLoadingDialog);
                questionTotal = JSON.parseObject(result, QuestionTotal.class);
                // getSuccess is a string; Boolean.valueOf is true only for "true" in any case, so
                // null or "false" both count as failure.
                if (questionTotal.getInvestigation() != null && Boolean.valueOf(questionTotal.getSuccess())) {
                    questions = questionTotal.getInvestigation().getQuestions();
                } else if (!Boolean.valueOf(questionTotal.getSuccess())) {
                    dialog(questionTotal.getMsg(), true);
                }
                // Runs on every success reply; showSuccess itself skips building pages when
                // questions is null or empty.
                showSuccess();
            }
        });

    }

    /**
     * Builds one QuestionAnswers per question in order, attaches the investigation id from
     * questionTotal, and posts the result as JSON.
     */
    private void saveQuestions() {
        mLoadingDialog = LoadingDialog.show(this);
        List<QuestionSurveyParam.QuestionAnswers> questionAnswerses = new ArrayList<>();
        param = new QuestionSurveyParam();
        param.setInvestigationId(questionTotal.getInvestigation().getInvestigationId());
        for (int i = 0; i < questions.size(); i++) {
            // QuestionAnswers is an inner class of QuestionSurveyParam, so it is created through
            // the param instance.
            QuestionSurveyParam.QuestionAnswers questionAnswers = param.new QuestionAnswers();
            questionAnswers.setQuestionId(questions.get(i).getQuestionId());
            // Each selected choice replaces chsIds with a new one-item list, so the last selected
            // choice in list order is what is sent. If choices 2 and 4 are selected, only choice
            // 4's id remains. A question with no selection never has setChsIds called.
            for (int j = 0; j < questions.get(i).getChs().size(); j++) {
                if (questions.get(i).getChs().get(j).isSelect()) {
                    List<String> chsIds = new ArrayList<>();
                    chsIds.add(questions.get(i).getChs().get(j).getChsId());
                    questionAnswers.setChsIds(chsIds);
                }
            }
            questionAnswerses.add(questionAnswers);
        }
        param.setQuestions(questionAnswerses);
        String json = JSON.toJSONString(param);
        NuskinHttp.post(this, Url.updateInvestigation(), json, new HttpCallBack(this) {
            @Override
            public boolean onError(String msg, int errCode, Exception e) {
                super.onError(msg, errCode, e);
                LoadingDialog.dismiss(mLoadingDialog);
                return true;
            }

            @Override
            public void onSuccess(String result) {
                LoadingDialog.dismiss(mLoadingDialog);
                adviceTotal = JSON.parseObject(result, QuestionSurveyAdviceTotal.class);
                if (adviceTotal != null && Boolean.valueOf(adviceTotal.getSuccess())) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(ADVICE, adviceTotal);
                    Intent intent = new Intent(QuestionSurveyActivity.this, QuestionSurveyAdviceActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // Finishing removes the survey from the back stack, so back from the advice
                    // screen does not return here.
                    finish();
                } else {
                    // Covers both a reply that parses to null and one whose success string is not
                    // "true".
                    dialog(R.string.str_question_survey_save_fail, true);
                }
            }
        });
    }

    private void showSuccess() {
        if (questions != null && questions.size() > 0) {
            // Left-to-right evaluation adds currentItem + 1 as ints before joining strings: page 0
            // of 5 gives "1", the unit text, then "5".
            tvNum.setText(currentItem + 1 + getString(R.string.str_question_survey_unit) + questions.size());
            fragmentList = new ArrayList<>();
            for (int i = 0; i < questions.size(); i++) {
                Fragment fragment;
                // The final index gets QuestionSurveyLastFragment; every earlier index gets
                // QuestionSurveyFragment.
                if (i == questions.size() - 1) {
                    fragment = new QuestionSurveyLastFragment();
                } else {
                    fragment = new QuestionSurveyFragment();
                }
                Bundle bundle = new Bundle();
                bundle.putInt(POSITION, i);
                fragment.setArguments(bundle);
                fragmentList.add(fragment);
            }
            vpContent.setCurrentItem(this.currentItem);
            vpContent.setAdapter(new MyAdapter(getSupportFragmentManager()));
            // On each page change, updates currentItem and the counter text, locks swiping when
            // the new page has no selection, and restyles the buttons. The scroll-state callback
            // repeats the lock check.
            vpContent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    currentItem = position;
                    tvNum.setText(position + 1 + getString(R.string.str_question_survey_unit) + questions.size());
                    // can2Next reads vpContent.getCurrentItem() rather than the position argument.
                    if (can2Next()) {
                        vpContent.setNoScroll(false);
                    } else {
                        vpContent.setNoScroll(true);
                    }
                    changeNextStatus(can2Next());
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if (can2Next()) {
                        vpContent.setNoScroll(false);
                    } else {
                        vpContent.setNoScroll(true);
                    }
                }
            });
        }
    }

    /**
     * Returns the choices of the question at that index; the index must be within the questions
     * list.
     */
    public ArrayList<QuestionAnswer> getcurrentAnswer(int position) {
        return questions.get(position).getChs();
    }

    public String getCurrentQuestion(int position) {
        return questions.get(position).getQuestionName();
    }

    /**
     * Page 0 gets the inactive previous icon, and any other page the highlighted one. The last
     * page shows "submit" on tv_next, orange with light text when can2Next is true and white with
     * grey text otherwise. Earlier pages show an arrow with empty text, highlighted or normal by
     * can2Next. Example: with 3 questions, currentItem 2 and a selection made, the button is
     * orange "submit".
     */
    public void changeNextStatus(boolean can2Next) {
        if (this.currentItem == 0) {
            tvAbove.setBackgroundResource(R.drawable.icon_question_survey_above_nor);
        } else {
            tvAbove.setBackgroundResource(R.drawable.icon_question_survey_above_hl);
        }
        if (this.currentItem == questions.size() - 1 && can2Next) {
            tvNext.setBackgroundResource(R.drawable.shape_question_survey_btn_orange);
            tvNext.setTextColor(getResources().getColor(R.color.windows_background_light));
            tvNext.setText(getString(R.string.submit));
        } else if (this.currentItem == questions.size() - 1 && !can2Next) {
            tvNext.setBackgroundResource(R.drawable.shape_question_survey_btn_white);
            tvNext.setTextColor(getResources().getColor(R.color.grey_deep_5));
            tvNext.setText(getString(R.string.submit));
        } else if (this.currentItem < questions.size() - 1 && can2Next) {
            tvNext.setBackgroundResource(R.drawable.icon_question_survey_next_hl);
            tvNext.setText("");
        } else if (this.currentItem < questions.size() - 1 && !can2Next) {
            tvNext.setBackgroundResource(R.drawable.icon_question_survey_next_nor);
            tvNext.setText("");
        }
    }

    /**
     * True when at least one choice on the pager's current page is selected; the loop scans all
     * choices without stopping early.
     */
    private boolean can2Next() {
        boolean can2Next = false;
        for (int i = 0; i < questions.get(vpContent.getCurrentItem()).getChs().size(); i++) {
            if (questions.get(vpContent.getCurrentItem()).getChs().get(i).isSelect()) {
                can2Next = true;
            }
        }
        return can2Next;
    }

    /**
     * Lets callers outside this class lock or unlock swiping on the pager.
     */
    public void setNoScroll(boolean noScroll) {
        vpContent.setNoScroll(noScroll);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_above:
                // On the first page the previous button does nothing.
                if (vpContent.getCurrentItem() != 0) {
                    vpContent.setCurrentItem(vpContent.getCurrentItem() - 1);
                }
                break;
            case R.id.tv_next:
                // Without questions (an answer with no investigation) there is nothing to go to.
                if (!questions.isEmpty() && can2Next()) {
                    // Unlocks swiping before moving, because the pager may be locked from the
                    // previous check.
                    vpContent.setNoScroll(false);
                    // On the last page the button submits instead of advancing.
                    if (vpContent.getCurrentItem() == questions.size() - 1) {
                        saveQuestions();
                    } else {
                        vpContent.setCurrentItem(vpContent.getCurrentItem() + 1);
                    }
                } else {
                    // With no selection, swiping is locked so the user cannot bypass the check by
                    // dragging.
                    vpContent.setNoScroll(true);
                }

                break;
        }
    }

    /**
     * Serves the prebuilt fragmentList; the page count equals the number of questions.
     */
    class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }

}
