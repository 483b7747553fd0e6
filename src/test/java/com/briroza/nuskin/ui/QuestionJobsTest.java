/*
 * Drives the questionnaire screens and the questionnaire server calls end to end under
 * Robolectric, against the server that setUp obtains before each test. Each test logs in a new
 * user. It then either walks the survey pages by clicking rows, or posts answers directly through
 * submit, which builds the request body with answers. The result, advice and my-questionnaire
 * screens are opened with open and read through rowText and texts, which flatten a row's text
 * views into one string. Server-side rules are checked through error, whose results the assertions
 * compare with a numeric code followed by a message.
 */
package com.briroza.nuskin.ui;

import static com.briroza.nuskin.AppTestSupport.as;
import static com.briroza.nuskin.AppTestSupport.call;
import static com.briroza.nuskin.AppTestSupport.dialogMessage;
import static com.briroza.nuskin.AppTestSupport.error;
import static com.briroza.nuskin.AppTestSupport.started;
import static com.briroza.nuskin.AppTestSupport.text;
import static com.briroza.nuskin.AppTestSupport.waitForDialog;
import static com.briroza.nuskin.AppTestSupport.waitForText;
import static com.briroza.nuskin.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.briroza.nuskin.AppTestSupport;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.UserMaker;
import com.briroza.nuskin.ui.activity.AdvisoryDetailActivity;
import com.briroza.nuskin.ui.activity.MainActivity;
import com.briroza.nuskin.ui.activity.MyQuestionActivity;
import com.briroza.nuskin.ui.activity.QuestionResultActivity;
import com.briroza.nuskin.ui.activity.QuestionSurveyActivity;
import com.briroza.nuskin.ui.activity.QuestionSurveyAdviceActivity;
import com.briroza.nuskin.ui.fragment.QuestionSurveyLastFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 16: the questionnaire, its result and advice, and "my questionnaire". */
@RunWith(RobolectricTestRunner.class)
public class QuestionJobsTest {

    /**
     * Expected advice texts for ranks B, C and D, compared both with the advice screen and with
     * the getSuggestion answer.
     */
    private static final String ADVICE_B = "You are on a good way. Small changes, like a protein breakfast and an early night, will help you more.";
    private static final String ADVICE_C = "Your meals and sleep are irregular. Eat three meals at fixed times and move a little every day.";
    private static final String ADVICE_D = "Your weight is at risk. Plan your meals, sleep enough and ask your adviser for a programme.";

    @Before
    public void setUp() throws Exception {
        // Runs before every test so that each one starts with the server from
        // AppTestSupport.server(); the store lookups inside the tests use the same call.
        AppTestSupport.server();
    }

    @Test
    public void answerTheQuestionnairePageByPageAndSeeTheAdvice() throws Exception {
        AppTestSupport.loginNewUser("13160000001", "Quiz");
        MyQuestionActivity mine = Robolectric.buildActivity(MyQuestionActivity.class).setup().get();
        // The click only requests the survey screen, and open then builds it under Robolectric.
        mine.findViewById(R.id.my_question_survey).performClick();
        QuestionSurveyActivity survey = open(QuestionSurveyActivity.class);
        // The counter is waited for rather than read at once; 1/4 is the first of four pages.
        waitForText(survey, R.id.tv_num, "1/4");
        assertEquals("How many meals do you eat a day?", text(page(survey).getView().findViewById(R.id.tv_question)));
        // Next is pressed with nothing chosen, and the counter stays at 1/4, so a page cannot be
        // left without an answer.
        survey.findViewById(R.id.tv_next).performClick();
        assertEquals("1/4", text(survey.findViewById(R.id.tv_num)));

        // 2 + 0 + 1 + 3 points: rank C
        for (int row : new int[]{1, 0, 1}) {
            choose(survey, row);
            survey.findViewById(R.id.tv_next).performClick();
        }
        assertEquals("4/4", text(survey.findViewById(R.id.tv_num)));
        // The fourth page is a QuestionSurveyLastFragment, whose choices sit in a grid; once a
        // choice is made there, the Next button reads Submit.
        assertTrue(page(survey) instanceof QuestionSurveyLastFragment);
        choose(survey, 2);
        assertEquals("Submit", text(survey.findViewById(R.id.tv_next)));
        survey.findViewById(R.id.tv_next).performClick();
        // The survey activity finishes once the submission is done, and only then is the advice
        // screen built.
        waitUntil("the submission", finishing(survey));
        QuestionSurveyAdviceActivity advice = open(QuestionSurveyAdviceActivity.class);
        assertEquals(ADVICE_C, text(advice.findViewById(R.id.tv_content)));
        assertEquals("Squats and wall push-ups, 10 of each, three times a week.", text(advice.findViewById(R.id.tv_anaerobic)));
        // Reads the stored result back from the server: the first choice of the fourth question
        // has the value Round, which is grid row 2 picked above.
        JSONObject result = JSONObject.parseObject(call(Url.getInvestigationResult(), ""));
        assertEquals("Round", result.getJSONArray("ques").getJSONObject(3).getJSONArray("chsans").getJSONObject(0).getString("chsValue"));

        // Opening the survey a second time on the same day is refused with a dialog instead of
        // showing the pages.
        Robolectric.buildActivity(QuestionSurveyActivity.class).setup();
        waitForDialog("You have already answered the questionnaire today. You can answer it again tomorrow.");
    }

    @Test
    public void theResultShowsMyAnswersAndLeadsToTheAdviceAndItsArticles() throws Exception {
        AppTestSupport.loginNewUser("13160000011", "Result");
        Robolectric.buildActivity(QuestionResultActivity.class).setup();
        // Before any submission, the result screen shows a no-result dialog.
        waitForDialog("There is no questionnaire result yet.");

        // 2 + 0 + 1 + 0 points: rank B, which names no product article
        submit("1", "12", "21", "32", "41");
        QuestionResultActivity result = Robolectric.buildActivity(QuestionResultActivity.class).setup().get();
        final ListView list = (ListView) result.findViewById(R.id.lv_content);
        // Four rows, one per question, mean the answers have loaded.
        waitUntil("the answers", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getCount() == 4;
            }
        });
        // rowText ends each text view with a space, hence the trailing space; the first row hides
        // its picture while the figure question's row shows one.
        assertEquals("How many meals do you eat a day? Two meals, I often skip breakfast ", rowText(list, 0));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.iv_pic).getVisibility());
        assertEquals("Which figure is closest to yours? Slim ", rowText(list, 3));
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.iv_pic).getVisibility());

        result.findViewById(R.id.rl_advice).performClick();
        final QuestionSurveyAdviceActivity advice = open(QuestionSurveyAdviceActivity.class);
        waitForText(advice, R.id.tv_content, ADVICE_B);
        assertEquals("Add two short strength sessions a week.", text(advice.findViewById(R.id.tv_anaerobic)));
        // The meal and sport rows each start AdvisoryDetailActivity with the article's title as
        // the title extra, while the product row shows a dialog instead.
        advice.findViewById(R.id.rl_meal).performClick();
        Intent article = shadowOf(advice).getNextStartedActivity();
        assertEquals(AdvisoryDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("Protein at breakfast", article.getStringExtra("title"));
        advice.findViewById(R.id.rl_sport).performClick();
        assertEquals("Ten thousand steps a day", shadowOf(advice).getNextStartedActivity().getStringExtra("title"));
        advice.findViewById(R.id.rl_product).performClick();
        assertEquals("There is no advice for this result yet.", dialogMessage());
    }

    @Test
    public void myQuestionnaireOfTheMineTabShowsMyLatestResult() throws Exception {
        UserMaker me = AppTestSupport.loginNewUser("13160000021", "Again");
        submit("1", "11", "21", "31", "41");
        // A day later the questionnaire may be answered again; the newer result is shown.
        for (JSONObject row : AppTestSupport.server().getStore().findAll("questionResults", "userId", me.maker().id)) {
            // Moves each stored result back one day (24 * 3600 * 1000 = 86,400,000 ms), so the
            // next submission no longer falls on the same day as the first and is accepted.
            row.put("createDate", row.getLongValue("createDate") - 24 * 3600 * 1000L);
        }
        assertEquals("true", JSONObject.parseObject(call(Url.uploadInvestigation(), "")).getString("success"));
        // These answers differ from the first ones in every question, so rows showing them prove
        // that the newer result is the one on screen.
        submit("1", "13", "23", "33", "43");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switches MainActivity to the mine tab and idles the main looper, so work posted by the
        // switch runs before mine_qa is clicked.
        main.findViewById(R.id.mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.mine_qa).performClick();
        MyQuestionActivity mine = open(MyQuestionActivity.class);
        assertEquals("My questionnaire", text(mine.findViewById(R.id.top_bar).findViewById(R.id.common_top_bar_title)));
        mine.findViewById(R.id.my_question_result).performClick();
        QuestionResultActivity result = open(QuestionResultActivity.class);
        final ListView list = (ListView) result.findViewById(R.id.lv_content);
        waitUntil("the answers", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getCount() == 4;
            }
        });
        assertEquals("How many meals do you eat a day? I snack all through the day ", rowText(list, 0));
        assertEquals("How many hours do you sleep on most nights? Less than 6 hours ", rowText(list, 2));
        // getSuggestion with an empty object as body returns the advice of the latest result,
        // which is rank D here.
        assertEquals(ADVICE_D, JSONObject.parseObject(call(Url.getSuggestion(), "{}")).getJSONObject("answer").getString("suggestContent"));
    }

    @Test
    public void answersAreCheckedAndAResultIsSeenByItsOwnerAndTheFollowerOnly() throws Exception {
        // Owner logs in last; the lookup by owner's id further down expects the follower update
        // and the answers that follow to be stored under owner.
        UserMaker coach = AppTestSupport.loginNewUser("13160000032", "Coach");
        UserMaker stranger = AppTestSupport.loginNewUser("13160000033", "Stranger");
        UserMaker owner = AppTestSupport.loginNewUser("13160000031", "Owner");
        // Names coach as owner's follower by phone number, which is what later lets coach read
        // owner's result.
        call(Url.getUpdateUserinfo(), "{\"username\":\"Owner\",\"tall\":\"170\",\"sex\":\"1\",\"birthday\":\"0\","
                + "\"followerPhone\":\"13160000032\"}");
        // Each refused submission is checked by code and message: three answers for four
        // questions, an unknown choice id, and investigationId 0 instead of 1.
        assertEquals("3 Please answer every question", error(Url.updateInvestigation(), answers("1", "11", "21", "31")));
        assertEquals("3 Unknown answer: 99", error(Url.updateInvestigation(), answers("1", "11", "21", "31", "99")));
        assertEquals("2 This questionnaire has been replaced, please open it again",
                error(Url.updateInvestigation(), answers("0", "11", "21", "31", "41")));
        // With no result stored yet, getSuggestion answers with success false.
        assertEquals("false", JSONObject.parseObject(call(Url.getSuggestion(), "{}")).getString("success"));

        // Two answers to one question both count: 2 + 3 + 0 + 0 + 1 points, rank C.
        call(Url.updateInvestigation(), "{\"investigationId\":\"1\",\"questions\":[{\"questionId\":\"1\",\"chsIds\":[\"12\",\"13\"]},"
                + "{\"questionId\":\"2\",\"chsIds\":[\"21\"]},{\"questionId\":\"3\",\"chsIds\":[\"31\"]},"
                + "{\"questionId\":\"4\",\"chsIds\":[\"42\"]}]}");
        JSONObject result = JSONObject.parseObject(call(Url.getInvestigationResult(), ""));
        // Both choices made for question 1 are kept in the stored result.
        assertEquals(2, result.getJSONArray("ques").getJSONObject(0).getJSONArray("chsans").size());
        // A second submission on the same day is refused with code 3.
        assertEquals("3 You have already answered the questionnaire today. You can answer it again tomorrow.",
                error(Url.updateInvestigation(), answers("1", "11", "21", "31", "41")));

        // The id of owner's single stored result is read straight from the store, so that its
        // advice can be requested by id.
        String id = AppTestSupport.server().getStore().findAll("questionResults", "userId", owner.maker().id).get(0).getString("id");
        String byId = "{\"investigationId\":\"" + id + "\"}";
        assertEquals(ADVICE_C, suggestion(byId));
        as(coach);
        assertEquals(ADVICE_C, suggestion(byId));
        as(stranger);
        // Stranger is refused with code 2, and an id with no stored result gives a different
        // code-2 message.
        assertEquals("2 You are not allowed to see this questionnaire result", error(Url.getSuggestion(), byId));
        assertEquals("2 This questionnaire result no longer exists", error(Url.getSuggestion(), "{\"investigationId\":\"9999\"}"));
    }

    /**
     * Returns the suggestContent of the answer object that getSuggestion returns for that body.
     */
    private static String suggestion(String json) {
        return JSONObject.parseObject(call(Url.getSuggestion(), json)).getJSONObject("answer").getString("suggestContent");
    }

    /** The body of updateInvestigation: one choice per question 1, 2, 3 ... in order. */
    private static String answers(String investigationId, String... chsIds) {
        // Question ids are numbered from 1 by position; for example, answers("1", "11", "21")
        // gives
        // {"investigationId":"1","questions":[{"questionId":"1","chsIds":["11"]},{"questionId":"2","chsIds":["21"]}]}.
        StringBuilder json = new StringBuilder("{\"investigationId\":\"" + investigationId + "\",\"questions\":[");
        for (int i = 0; i < chsIds.length; i++) {
            json.append(i > 0 ? "," : "").append("{\"questionId\":\"").append(i + 1)
                    .append("\",\"chsIds\":[\"").append(chsIds[i]).append("\"]}");
        }
        return json.append("]}").toString();
    }

    private static void submit(String investigationId, String... chsIds) {
        // Posts the answers without checking the response; the tests check the outcome through
        // later reads.
        call(Url.updateInvestigation(), answers(investigationId, chsIds));
    }

    /** The survey page on show. */
    private static Fragment page(QuestionSurveyActivity survey) {
        // Matches the ViewPager's current index against each fragment's POSITION argument instead
        // of relying on the fragment manager's list order; it throws AssertionError when no
        // fragment has that position.
        int current = ((ViewPager) survey.findViewById(R.id.vp_content)).getCurrentItem();
        for (Fragment fragment : survey.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt(QuestionSurveyActivity.POSITION) == current) {
                return fragment;
            }
        }
        throw new AssertionError("no page " + current);
    }

    private static void choose(QuestionSurveyActivity survey, int row) {
        Fragment page = page(survey);
        // The last page lays out its choices in gv_content and the other pages in lv_content; both
        // are AbsListViews.
        AbsListView list = (AbsListView) page.getView().findViewById(
                page instanceof QuestionSurveyLastFragment ? R.id.gv_content : R.id.lv_content);
        // Clicks the view the adapter builds for that row; because this view is detached from the
        // list, only a listener on the row view itself reacts, and idling the main looper then
        // runs any work the click posted.
        list.getAdapter().getView(row, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> type) {
        // setup() takes the activity through create, start and resume, using the Intent that
        // started(type) returns.
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    /**
     * A wait condition that holds once the activity has been asked to finish.
     */
    private static AppTestSupport.Condition finishing(final Activity activity) {
        return new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return activity.isFinishing();
            }
        };
    }

    private static View row(ListView list, int row) {
        // Builds the row view afresh from the adapter, so it reflects the adapter's data even if
        // the list has not laid out its children.
        return list.getAdapter().getView(row, null, list);
    }

    private static String rowText(ListView list, int row) {
        return texts(row(list, row));
    }

    private static String texts(View view) {
        // Works depth-first: a TextView, buttons included, gives its text plus a space; a
        // ViewGroup gives its children's texts in order; any other view gives an empty string.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
